// Stand-in for lib_zxing's CodeUtils (QR scanning helpers, not rebuilt): the callback type and the
// fragment setup.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;

public class CodeUtils {
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        void onAnalyzeFailed();
    }

    /**
     * The stand-in fragment shows a plain view, so the custom layout is not used.
     */
    public static void setFragmentArgs(CaptureFragment fragment, int layoutId) {
    }
}
