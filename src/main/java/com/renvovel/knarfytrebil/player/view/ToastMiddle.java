/*
 * Builds a centred toast whose custom view is a styled RelativeLayout holding one centred TextView
 * sized from the screen width. The toast can be shown at once or posted to show a second later.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;

/**
 *
 * 功能描述：自定义Toast
 */
public class ToastMiddle extends Toast {

    @SuppressWarnings("deprecation")
    public ToastMiddle(Context context, String message, int textsize) {

        super(context);
            // With a null context the custom view, gravity and duration are all left unset.
            if (context != null) {
                RelativeLayout mainLayout = new RelativeLayout(context);
                ViewGroup.LayoutParams mainP = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mainLayout.setLayoutParams(mainP);
                mainLayout.setBackgroundResource(R.drawable.common_toast_blueline);

                TextView content = new TextView(context);
                WindowManager wm = (WindowManager) PlayApplication.getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                // Width comes from the application's display, not from the passed context. On a
                // 1080-pixel screen this gives a 980 × 245 pixel text box, since the height is a
                // quarter of the width.
                int width = wm.getDefaultDisplay().getWidth() - 100;
                int height = width / 4;
                RelativeLayout.LayoutParams contentP = new RelativeLayout.LayoutParams(
                        width, height);
                content.setLayoutParams(contentP);
                content.setText(message);
                // TextView.setTextSize(float) takes scaled pixels (sp).
                content.setTextSize(textsize);
                content.setGravity(Gravity.CENTER);
                mainLayout.addView(content);

                setGravity(Gravity.CENTER, 0, 0);
                // 0 equals Toast.LENGTH_SHORT.
                setDuration(0);
                setView(mainLayout);
            }
    }

    public void showLonger() {//延迟一秒后展示提示
        // new Handler() binds to the calling thread's Looper, so call this only from a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, 1000);
    }
}
