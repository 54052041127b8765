/*
 * Base activity that applies the window style chosen by a subclass, reports the screen name to
 * analytics on every start, and hides the keyboard when a tap lands outside the focused text
 * field. It also sends some launches of TelluMainActivity to OrganizationActivity. A subclass must
 * call setWindowStatusBarColor before onCreate and set pageName before onStart, because each value
 * is read only there.
 */
package com.renvovel.knarfytrebil.player.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renvovel.knarfytrebil.player.OrganizationActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.login.SplashActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

/**
 * 基类
 */
public class BaseActivity extends FragmentActivity {
    /**
     * 标志
     */
    public final String TAG = this.getClass().getSimpleName();
    /**
     * 页面名称
     */
    public String pageName = TAG;
    /**
     * 状态栏颜色
     */
    private int colorResId = R.color.essential_color;//0代表全屏
    /**
     * 当前主题
     */
    private int themeResid = 0;

    /**
     * Records the theme so onCreate can tell whether the launch theme is still the active one.
     */
    @Override
    public void setTheme(int resid) {
        themeResid = resid;
        super.setTheme(resid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Swaps the launch theme for AppTheme before super.onCreate, so views built afterwards use
        // the normal theme.
        if (themeResid == R.style.StartAppTheme) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // Read once here; 0 gives a full-screen window with no title, and requestFeature only
        // works before content is set.
        if (colorResId == 0) {
            //窗口无标题
            window.requestFeature(Window.FEATURE_NO_TITLE);
            //全屏
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The splash screen draws under a transparent status bar. Other screens end with the
            // translucent flag cleared and the bar painted in colorResId.
            if (this instanceof SplashActivity) {
                //清除透明状态栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                //将状态栏设置为悬浮模式
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                //绘制系统栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //状态栏颜色透明
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                //透明状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                //绘制系统栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //清除透明状态栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                //设置状态栏的颜色
                window.setStatusBarColor(getResources().getColor(colorResId));
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends pageName, which defaults to the class's simple name, each time the activity
        // starts.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setCurrentScreen(this, pageName, null /* class override */);
    }

    /**
     * 点击空白隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event is checked, and the event is always passed on, so the tap still
        // reaches its target after the keyboard hides.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 点击空白隐藏键盘
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // The hit box is the field's window bounds with the right edge moved out by 100 dp, and
        // edges count as outside. For a field at left 20, top 300, 200 px wide and 50 px high,
        // with 100 dp = 300 px, it spans x 20–520 and y 300–350, so a tap at (600, 320) returns
        // true.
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

    @Override
    public void startActivity(Intent intent) {
        // For a logged-in user with isOrg 1, an explicit intent for TelluMainActivity is
        // retargeted to OrganizationActivity; every other intent passes unchanged.
        if (!TextUtils.isEmpty(FileUtils.getToken()) && FileUtils.getIsOrg() == 1) {
            if (intent != null && intent.getComponent() != null && TelluMainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                intent.setClass(this, OrganizationActivity.class);
            }
        }
        super.startActivity(intent);
    }

    /**
     * 设置状态栏颜色
     *
     * @param colorResId 0代表全屏
     */
    protected void setWindowStatusBarColor(int colorResId) {
        // Takes effect only when called before BaseActivity.onCreate, which reads the value once.
        this.colorResId = colorResId;
    }

    /**
     * 清除窗口背景图片
     */
    protected void clearWindowBackground() {
        // Leaves the window with no background drawable, so the content views must paint the whole
        // screen themselves.
        getWindow().setBackgroundDrawable(null);
    }
}
