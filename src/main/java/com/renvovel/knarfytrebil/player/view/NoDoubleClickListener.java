/*
 * A base click listener: subclasses put their click work in onNoDoubleClick, which onClick calls
 * only for clicks at least MIN_CLICK_DELAY_TIME apart.
 */
package com.renvovel.knarfytrebil.player.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click coming less than a second after the last accepted one.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Held per listener instance, so views with their own listeners are timed separately.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        // elapsedRealtime ignores wall-clock changes. A click 1.5 s after an accepted one passes,
        // while one at 0.6 s is dropped and leaves lastClickTime unchanged.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime == 0 || now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
