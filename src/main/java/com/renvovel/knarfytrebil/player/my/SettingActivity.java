/*
 * Settings screen whose rows all go to onClick: back closes it, the comment row opens this app's
 * market page, share opens a share dialog, and about and feedback start their own activities.
 * onCreate sets up the share SDK before any share can start. onResume and onPause report the page
 * start and end and the session to analytics, in mirrored order.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private final String mPageName = "SettingActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        findViewById(R.id.backImage).setOnClickListener(this);
        findViewById(R.id.rl_about).setOnClickListener(this);
        findViewById(R.id.rl_feedback).setOnClickListener(this);
        findViewById(R.id.rl_comment).setOnClickListener(this);
        findViewById(R.id.rl_share).setOnClickListener(this);

        // Set up here so it is ready before showShare runs; both timeouts are 20000 ms.
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        // onResume runs after onCreate, so mContext is set by the time analytics uses it.
        mContext = this;
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName); // 统计页面
        MobclickAgent.onResume(mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                this.finish();
                break;
            case R.id.rl_comment://评论
                // Built from this app's package name, so the market opens this app's own listing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Log.d("yanix",  "uri = " + uri);
                Intent contentIntent = new Intent(Intent.ACTION_VIEW, uri);
                contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Counts the apps that can open the market link: none shows a toast, one opens it
                // directly, and more than one shows a chooser.
                List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(contentIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo.size() > 0) {
                    if (resolveInfo.size() > 1) startActivity(Intent.createChooser(contentIntent, "选择应用市场"));
                    else startActivity(contentIntent);
                } else
                    Toast.makeText(this, "抱歉,你手机中未安装任何应用市场,先去安装一个吧", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rl_share:
                showShare();
                break;
            case R.id.rl_about://关于
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(this, FeedBackActivity.class));
                break;
        }

    }

    /**
     * Fills a one-key share with a fixed title, text, image and links, then shows it in dialog
     * mode with the classic theme from this activity.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        //指定应用信息，其中title为应用名称，site是应用的网站信息，url为初次打开页面的地址
        oks.setTitle("小冤家");
        oks.setTitleUrl("http://www.app.example/");
        //指定分享文本
        oks.setText("小冤家 http://www.app.example/");
        //指定网络图片，适用于微信、易信等
        oks.setImageUrl("http://img01.app.example/avatar/default/app_logo.png");
        //指定网络中的报名地址，适用于微信、易信等
        oks.setUrl("http://www.app.example/");
        //指定本地的分享图片
        oks.setFilePath("http://img01.app.example/avatar/default/app_logo.png");
        oks.setComment("小冤家");
        oks.setSite("http://www.app.example/");
        oks.setSiteUrl("http://www.app.example/");
        oks.setVenueName("小冤家venuename");
        oks.setVenueDescription("小冤家venueDescription");
        // 是否直接分享
        oks.setSilent(false);
        oks.setShareFromQQAuthSupport(false);
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();
        // Sign-in for platforms uses the web flow instead of single sign-on in an installed
        // client.
        oks.disableSSOWhenAuthorize();

        oks.show(this);
    }
}
