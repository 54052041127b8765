/*
 * Plays, repeats or stops device vibration through one lazily created instance. Each call fetches
 * the system vibrator from the activity's application context.
 */
package com.renvovel.knarfytrebil.player.util;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 *
 * 功能描述：振动工具类
 */
public class VibratorUtil {
    private VibratorUtil() {
    }

    private static VibratorUtil instance;

    /**
     * The lock is taken only while instance is null. The inner check stops two threads that both
     * passed the outer check from each creating an instance.
     */
    public static VibratorUtil getInstance() { // 单例
        if (instance == null) {
            synchronized (VibratorUtil.class) {
                if (instance == null)
                    instance = new VibratorUtil();
            }
        }
        return instance;
    }

    // 震动milliseconds毫秒
    public void Vibrate(Activity activity, long milliseconds) {
        Vibrator vib = (Vibrator) activity.getApplicationContext()
                .getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    // 震动 pattern='{停止 开启 停止 开启}，是否重复
    public void Vibrate(Activity activity, long[] pattern, boolean isRepeat) {
        Vibrator vib = (Vibrator) activity.getApplicationContext()
                .getSystemService(Service.VIBRATOR_SERVICE);
        // Repeat index 1 loops from the pattern's second entry: {0, 500, 200, 500} vibrates 500
        // ms, pauses 200 and vibrates 500 until Cancel. -1 plays the pattern once.
        vib.vibrate(pattern, isRepeat ? 1 : -1);
    }

    public void Cancel(Activity activity) // 取消震动
    {
        Vibrator vib = (Vibrator) activity.getApplicationContext()
                .getSystemService(Service.VIBRATOR_SERVICE);
        if (vib.hasVibrator()) {
            vib.cancel();
        }
    }
}
