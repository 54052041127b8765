/*
 * Base activity for screens that share content. A subclass fills share_title, share_image,
 * share_top_title and share_url, then calls showShareDialog, and the dialog reports the chosen
 * label to GridViewOnItemClickListener. Sina Weibo and the three WeChat targets go through
 * ShareSDK, whose callbacks post what codes 1, 2 or 3 to handler; QQ and QQ Zone go through the
 * Tencent SDK, whose results come back via onActivityResult into BaseUiListener. Either success
 * path calls shareSuccess, an empty hook for subclasses. The activity also hides the soft keyboard
 * on resume and when a press lands outside the focused EditText.
 */
package com.renvovel.knarfytrebil.player;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvovel.knarfytrebil.player.dialog.ShareDialog;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareBaseActivity extends com.renvovel.knarfytrebil.player.base.BaseActivity implements PlatformActionListener,
        ShareDialog.ShareDialogOnClickListener {
    private static final String TAG = "BaseActivity--";
    /**
     * Share content set by subclasses before a platform is chosen; each branch below reads it when
     * its label is clicked.
     */
    public String share_title,share_image = null, share_top_title, share_url;
    /**
     * Created anew by each showShareDialog call; both click handlers dismiss it, so they require
     * showShareDialog to have run first.
     */
    ShareDialog shareDialog;
    private Tencent mTencent = null; // QQ
    /**
     * One listener shared by the QQ share calls and onActivityResult, so results reach the same
     * callbacks.
     */
    private BaseUiListener listener;

    /**
     * Bound to the thread that creates the activity; what 1 means success, 2 cancel and 3 failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ViewUtils.showMiddleToast("分享成功");
                    shareSuccess();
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
    protected void onResume() {
        super.onResume();
        // Hides a keyboard still open for a focused view when the screen comes back.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareSDK is initialised here, before GridViewOnItemClickListener looks up any Platform.
        ShareSDK.initSDK(this);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        listener = new BaseUiListener();
    }

    public void showShareDialog() {
        shareDialog = new ShareDialog();
        shareDialog.show(getSupportFragmentManager(), "share");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each press, hides the keyboard when isShouldHideInput reports a touch outside the
        // focused EditText; the event is dispatched normally either way.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * QQ分享结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            // Passes the activity result to the Tencent SDK so QQ and QQ Zone shares report to
            // listener.
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

    /**
     * shareSDK 取消分享
     */
    @Override
    public void onCancel(Platform platform, int action) {
        // ShareSDK callbacks only post to handler; the toast and shareSuccess run in
        // handleMessage.
        handler.sendEmptyMessage(2);
    }

    /**
     * shareSDK 分享完成
     */
    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> data) {
        handler.sendEmptyMessage(1);
    }

    /**
     * shareSDK 分享失败
     */
    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        throwable.printStackTrace();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = throwable.getMessage();
        handler.sendMessage(msg);
    }

    /**
     * 分享取消按钮点击事件
     */
    public void CancelButtonOnClickListener() {
        shareDialog.dismiss();
    }

    @Override
    public void GridViewOnItemClickListener(String text) {
        // Labels must match the dialog's item text exactly; an unknown label only dismisses the
        // dialog.
        if (text.equals("新浪微博")) {
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            // Weibo gets no separate URL field, so the link is appended to the text.
            sp.setText(share_title + "\n" + share_url);
            sp.setImageUrl(share_image);
            Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            sinaWeibo.setPlatformActionListener(ShareBaseActivity.this); // 设置分享事件回调
            sinaWeibo.share(sp);
        } else if (text.equals("微信好友")) {
            // Returns before the dismiss at the end, so the dialog stays open after the
            // missing-WeChat toast.
            if (!isHasWX())
                return;
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(share_top_title);
            sp.setText(share_title + "\n" + share_url);
            sp.setImageUrl(share_image);
            sp.setUrl(share_url);
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            wechat.setPlatformActionListener(ShareBaseActivity.this); // 设置分享事件回调
            wechat.share(sp);
        } else if (text.equals("微信朋友圈")) {
            if (!isHasWX())
                return;
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            // Moments joins the top title and the title into its title.
            sp.setTitle(share_top_title + "\n" + share_title);
            sp.setText(share_title + "\n" + share_url);
            sp.setImageUrl(share_image);
            sp.setUrl(share_url);
            Platform wechatMoments = ShareSDK
                    .getPlatform(WechatMoments.NAME);
            wechatMoments.setPlatformActionListener(ShareBaseActivity.this); // 设置分享事件回调
            // 执行分享
            wechatMoments.share(sp);
        } else if (text.equals("微信收藏")) {
            if (!isHasWX())
                return;

            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(share_top_title);
            sp.setText(share_title + "\n" + share_url);
            sp.setImageUrl(share_image);
            sp.setUrl(share_url);

            Platform wechatFavorite = ShareSDK
                    .getPlatform(WechatFavorite.NAME);
            wechatFavorite.setPlatformActionListener(ShareBaseActivity.this); // 设置分享事件回调
            // 执行分享
            wechatFavorite.share(sp);
        } else if (text.equals("QQ好友")) {

            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", share_top_title);
            params.putString("summary", share_title);
            params.putString("targetUrl", share_url);
            // 分享的图片URL
            params.putString("imageUrl", share_image);
            params.putString("appName", "小冤家");
            mTencent.shareToQQ(ShareBaseActivity.this, params, listener);
        } else if (text.equals("QQ空间")) {
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", share_top_title);
            params.putString("summary", share_title);
            params.putString("targetUrl", share_url);
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(share_image);
            // QQ Zone takes its image as a string list, unlike the single imageUrl string sent to
            // QQ.
            params.putStringArrayList("imageUrl", imageUrls);
            params.putInt("cflag", 1);
            params.putInt("cflag", 1);
            mTencent.shareToQzone(ShareBaseActivity.this, params, listener);
        }

        // Reached for every label unless a WeChat branch returned early.
        shareDialog.dismiss();
    }

    /**
     * Scans all installed packages for the WeChat package name; shows a toast and returns false
     * when it is absent or the list is null.
     */
    public boolean isHasWX() { // 判断微信是否存在
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        ViewUtils.showMiddleToast("请先安装微信哦!");
        return false;
    }

    // QQ及QQ空间分享监听器
    private class BaseUiListener implements IUiListener {

        /**
         * QQ results are handled here directly rather than through handler; only success calls
         * shareSuccess.
         */
        @Override
        public void onComplete(Object o) {
            ViewUtils.showMiddleToast("分享成功");
            shareSuccess();
        }

        @Override
        public void onError(UiError uiError) {
            ViewUtils.showMiddleToast("分享失败");
        }

        @Override
        public void onCancel() {
            ViewUtils.showMiddleToast("取消分享");
        }

    }

    /**
     * Empty hook run after a successful share on any platform; subclasses override it for
     * follow-up work.
     */
    protected void shareSuccess() {
    }

    /**
     * Returns true only for an EditText when the touch lies outside its window bounds widened by
     * 100 dp on the right. With left 50, top 200, width 300, height 80 and 100 dp as 300 px, the
     * box is x 50..650 and y 200..280, so a tap at (600, 240) keeps the keyboard and one at (700,
     * 240) hides it.
     */
    @Override
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth() + ViewUtils.Dp2Px(100.0F);
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private IWXAPI api = null;
}
