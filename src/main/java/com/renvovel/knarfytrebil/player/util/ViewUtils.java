/*
 * Static helpers that read the application context from PlayApplication, so callers need no
 * Context of their own. They show toasts and read display measures. Toasts are always shown on the
 * main thread, so worker threads may call showMiddleToast directly.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.PlayApplication;

/**
 * Toasts and screen measures, from the application context.
 */
public class ViewUtils {
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Short toast in the middle of the screen; empty text shows nothing. */
    public static void showMiddleToast(final String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Off the main thread the call re-posts itself with the same text. The re-run then passes
        // this check and shows the toast.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMiddleToast(text);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(PlayApplication.getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** dp to px, rounded. */
    public static int Dp2Px(float dp) {
        float density = PlayApplication.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }

    /** Width in px of the app's display area. */
    public static int getScreenWidth() {
        return PlayApplication.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** Width in px of the default display, read from the window manager. */
    public static int getScreenWidthNew() {
        WindowManager wm = (WindowManager) PlayApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            // Falls back to the resources' display metrics when no window manager is returned.
            return getScreenWidth();
        }
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /** Status bar height in px (the system dimen), 0 when unknown. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for a resource it cannot find, so only a positive id is looked
        // up.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
