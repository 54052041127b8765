// Stand-in for the Tencent QQ SDK's Global (the SDK's saved app context, not rebuilt): the context
// is saved by Tencent.createInstance.
package com.tencent.open.utils;

import android.content.Context;

public class Global {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static String getPackageName() {
        return context == null ? "" : context.getPackageName();
    }
}
