/*
 * Base activity for screens that share content through ShareSDK. A subclass fills the share_*
 * fields and calls showShareDialog. The dialog passes the chosen label to
 * GridViewOnItemClickListener, which builds share parameters for that target, registers this
 * activity for the result and dismisses the dialog. The ShareSDK callbacks only post codes 1 to 3
 * to a Handler, which shows the matching toast.
 */
package com.renvovel.knarfytrebil.player.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvovel.knarfytrebil.player.dialog.ShareDialog;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.List;

public class ShareBaseActivity extends BaseActivity implements PlatformActionListener, ShareDialog.ShareDialogOnClickListener {
    /**
     * Set by the subclass before sharing; these fields are read only when a target is chosen, so
     * later changes still apply.
     */
    public String share_url;   //分享链接
    public String share_image = null; //分享图片
    public String share_title;  //分享标题
    public String share_top_title;

    /**
     * Replaced on each showShareDialog call and dismissed after a target is chosen, so
     * showShareDialog must run first.
     */
    ShareDialog shareDialog;

    public void showShareDialog(){
        shareDialog = new ShareDialog();
        shareDialog.show(getSupportFragmentManager(), "share");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The super call then runs BaseActivity's version, which applies the same check to the
        // same event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = this.getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // Posts a code instead of showing a toast directly, so the toast runs on the handler's
        // thread whichever thread calls back.
        handler.sendEmptyMessage(2);
    }

    /**
     * 成功的调用
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        handler.sendEmptyMessage(1);
    }

    /**
     * 失败的调用
     */
    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        throwable.printStackTrace();
        Message message = new Message();
        message.what = 3;
        message.obj = throwable.getMessage();
        handler.sendMessage(message);
    }

    @Override
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Same rule as BaseActivity: the field's bounds are widened by 100 dp to the right, and
        // edges count as outside.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth() + ViewUtils.Dp2Px(100);
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }


    /**
     * Created during construction without a Looper argument, so it is bound to the thread that
     * builds the activity.
     */
    Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 2 and 3 mean success, cancel and error; any other code is ignored.
            switch (msg.what) {
                case 1:
                    ViewUtils.showMiddleToast("分享成功");
                    break;
                case 2:
                    ViewUtils.showMiddleToast("取消分享");
                    break;
                case 3:
                    ViewUtils.showMiddleToast("分享失败");
                    break;
            }
        }
    };

    @Override
    public void GridViewOnItemClickListener(String text) {
        // The label is matched against the dialog's item labels; an unknown label shares nothing
        // but still dismisses the dialog. This first target gets no title or link field, so the
        // title and URL go into the text on two lines.
        if (text.equals("新浪微博")) {
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setText(share_title +"\n"+share_url);
            sp.setImageUrl(share_image);

            Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
            platform.setPlatformActionListener(this);
            platform.share(sp);

        } else if (text.equals("微信好友")) {
            // The three branches gated by isHasWX return early when that app is missing, which
            // leaves the dialog open after the toast.
            if (!isHasWX())
                return;
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(share_top_title);
            sp.setText(share_title +"\n"+share_url);
            sp.setImageUrl(share_image); //网络图片的url
            sp.setUrl(share_url);

            Platform platform = ShareSDK.getPlatform(Wechat.NAME);
            platform.setPlatformActionListener(this);
            platform.share(sp);
        } else if (text.equals("微信朋友圈")) {
            if (!isHasWX())
                return;
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            // This target uses the top title and the title, joined on two lines, as its title.
            sp.setTitle(share_top_title+"\n"+share_title);
            sp.setText(share_title+"\n"+share_url);
            sp.setImageUrl(share_image);
            sp.setUrl(share_url);

            Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
            platform.setPlatformActionListener(this);
            platform.share(sp);

        } else if (text.equals("微信收藏")) {
            if (!isHasWX())
                return;
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(share_top_title);
            sp.setText(share_title +"\n"+share_url);
            sp.setImageUrl(share_image);
            sp.setUrl(share_url);

            Platform platform = ShareSDK.getPlatform(WechatFavorite.NAME);
            platform.setPlatformActionListener(this);
            platform.share(sp);
        } else if (text.equals("QQ好友")) {

            // The last two branches put the link in the title URL and leave it out of the text.
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(share_top_title);
            sp.setText(share_title);
            sp.setImageUrl(share_image);//网络图片url
            sp.setTitleUrl(share_url);  //网友点进链接后，可以看到分享的详情
            Platform platform = ShareSDK.getPlatform(QQ.NAME);
            platform.setPlatformActionListener(this);
            platform.share(sp);
        } else if (text.equals("QQ空间")) {
            Platform.ShareParams params = new Platform.ShareParams();
            params.setShareType(Platform.SHARE_WEBPAGE);
            params.setTitle(share_top_title);
            params.setText(share_title);
            params.setImageUrl(share_image);
            params.setTitleUrl(share_url);  //网友点进链接后，可以看到分享的详情

            Platform platform = ShareSDK.getPlatform(QZone.NAME);
            platform.setPlatformActionListener(this);
            platform.share(params);
        }
        // Reached on every path except the three early returns above.
        shareDialog.dismiss();
    }

    /**
     * 判断是否安装微信客户端
     */
    public boolean isHasWX() {
        // Scans every installed package for one exact package name and returns true on the first
        // match; otherwise it shows a prompt toast and returns false.
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if ("com.tencent.mm".equals(packageInfo.packageName)) {
                    return true;
                }
            }
        }
        ViewUtils.showMiddleToast("请先安装微信哦!");
        return false;
    }
}
