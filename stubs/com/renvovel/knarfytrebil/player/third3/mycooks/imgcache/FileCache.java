// Small working replacement for the project's vendored image cache (FileCache, on-disk image cache): one
// file per image url under the app's cache folder.
package com.renvovel.knarfytrebil.player.third3.mycooks.imgcache;

import android.content.Context;

import com.renvovel.knarfytrebil.player.PlayApplication;

import java.io.File;

public class FileCache {

    /** The cache folder, or null while the application has no context. */
    private static File dir() {
        Context context = PlayApplication.getContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "imgcache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The file that holds (or will hold) the image of url; null without a cache folder. */
    public static File getFile(String url) {
        File dir = dir();
        return dir == null ? null : new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    public static void clear() {
        File dir = dir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
