/*
 * Returns an Intent that leads the user toward the place to grant recording permission. It first
 * shows a toast that asks the user to check that recording permission is on. It then picks a route
 * by matching the device manufacturer against string resources. Some routes build a settings or
 * system-screen intent directly. Others look up an installed package's launcher activity and may
 * return null, so callers must check for null before starting the intent. Any manufacturer that
 * does not match gets the general system settings screen.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.tencent.open.utils.Global;

import java.util.List;

/**
 * 根据手机厂商返回跳转到权限管理界面的 Intent
 */
public class NoPermissionDealUtil {

	private NoPermissionDealUtil() {
	}

	public static NoPermissionDealUtil getInstance() {
		return single;
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private final static NoPermissionDealUtil single = new NoPermissionDealUtil();

	public Intent skipMainager() {
		ViewUtils.showMiddleToast("请确认录音权限是否打开");
		// Build.MANUFACTURER is compared with equals, so a match must be exact, including letter
		// case.
		String phontType = Build.MANUFACTURER;
		if (PlayApplication.getContext().getResources().getString(R.string.huawei).equals(phontType)) {
			return goHuaWeiMainager();
		} else if (PlayApplication.getContext().getResources().getString(R.string.vivo).equals(phontType)) {
			return goVivoMainager();
		} else if (PlayApplication.getContext().getResources().getString(R.string.oppo).equals(phontType)) {
			return goOppoMainager();
		} else if (PlayApplication.getContext().getResources().getString(R.string.coolpad).equals(phontType)) {
			return goCoolpadMainager();
		} else if (PlayApplication.getContext().getResources().getString(R.string.meizu).equals(phontType)) {
			return goMeizuMainager();
		} else if (PlayApplication.getContext().getResources().getString(R.string.xiaomi).equals(phontType)) {
			return goXiaoMiMainager();
		} else if (PlayApplication.getContext().getResources().getString(R.string.samsung).equals(phontType)) {
			return goSangXinMainager();
		}
		// Fallback for every manufacturer without its own branch.
		return goIntentSetting();
	}

	/**
	 * Targets one explicit component in a system manager package. FLAG_ACTIVITY_NEW_TASK lets the
	 * intent be started from a non-activity context such as the application.
	 */
	private Intent goHuaWeiMainager() {
		Intent intent;
		try {
			intent = new Intent("demo.vincent.com.tiaozhuan");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
			intent.setComponent(comp);
		} catch (Exception e) {
			Toast.makeText(PlayApplication.getContext(), "跳转失败", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			intent = goIntentSetting();
		}
		return intent;
	}

	/**
	 * Opens the app-details settings page for the package name that Global.getPackageName()
	 * reports.
	 */
	private Intent goXiaoMiMainager() {
		Intent intent;
		try {
			intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", Global.getPackageName(), null));
		} catch (ActivityNotFoundException e) {
			intent = goIntentSetting();
		}
		return intent;
	}

	/**
	 * Uses a custom action with the CATEGORY_DEFAULT category, and passes this app's package name
	 * in the "packageName" extra.
	 */
	private Intent goMeizuMainager() {
		Intent intent;
		try {
			intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("packageName", PlayApplication.getContext().getPackageName());
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			intent = goIntentSetting();
		}
		return intent;
	}

	/**
	 * No specific screen here, so this route goes straight to general settings.
	 */
	private Intent goSangXinMainager() {
		return goIntentSetting();
	}

	/**
	 * oppo
	 */
	private Intent goOppoMainager() {
		Intent intent;
		// Returns null when that package is not installed or has no launcher activity.
		intent = doStartApplicationWithPackageName("com.coloros.safecenter");
		return intent;
	}

	/**
	 * 酷派
	 */
	private Intent goCoolpadMainager() {
		Intent intent;
		intent = doStartApplicationWithPackageName("com.yulong.android.security:remote");
		return intent;
	}

	/**
	 * vivo
	 */
	private Intent goVivoMainager() {
		Intent intent;
		intent = doStartApplicationWithPackageName("com.bairenkeji.icaller");
		return intent;
	}

	/*
	 * 系统设置界面
	 */
	private Intent goIntentSetting() {
		// General system settings screen, used as the fallback route.
		return new Intent(Settings.ACTION_SETTINGS);
	}

	/**
	 * Builds an explicit launcher intent for the first launcher activity found in the named
	 * package. It returns null if the package is not installed or has no such activity.
	 */
	private Intent doStartApplicationWithPackageName(String packagename) {
		Intent intent = null;
		// 通过包名获取此APP详细信息，包括Activities、services、versioncode、name等等

		PackageInfo packageinfo = null;
		try {
			packageinfo = PlayApplication.getContext().getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A NameNotFoundException leaves packageinfo null, so the method returns null.
		if (packageinfo == null) {
			return intent;
		}

		// 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageinfo.packageName);

		// 通过getPackageManager()的queryIntentActivities方法遍历
		List<ResolveInfo> resolveinfoList = PlayApplication.getContext().getPackageManager().queryIntentActivities(resolveIntent, 0);

		// When there are several launcher activities, only the first one returned by the query is
		// used.
		ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
		if (resolveinfo != null) {
			// packagename = 参数packname
			String packageName = resolveinfo.activityInfo.packageName;
			// 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
			String className = resolveinfo.activityInfo.name;
			// LAUNCHER Intent
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// 设置ComponentName参数1:packagename参数2:MainActivity路径
			ComponentName cn = new ComponentName(packageName, className);

			// The explicit component makes this intent open that exact activity instead of a
			// chooser.
			intent.setComponent(cn);
		}
		return intent;
	}

}
