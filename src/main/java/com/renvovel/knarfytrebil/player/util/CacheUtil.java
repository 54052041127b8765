/*
 * The video cache is a "video-cache" folder that getVideoCacheDir resolves and creates on each
 * call, so size and clean work on its current location. getFolderSize walks the tree recursively
 * and getFormatSize turns its byte count into text, while image cleaning is handed to Glide.
 */
package com.renvovel.knarfytrebil.player.util;

import com.bumptech.glide.Glide;
import com.renvovel.knarfytrebil.player.PlayApplication;

import java.io.File;
import java.math.BigDecimal;

/**
 * Sizes and cleaning of the image and video caches. Call the size and clean methods off the
 * main thread.
 */
public class CacheUtil {

    /** Folder for cached video, "video-cache" in the app's cache folder (created if missing). */
    public static File getVideoCacheDir() {
        File base = PlayApplication.getContext().getExternalCacheDir();
        // getExternalCacheDir is null when shared storage is unavailable, so the folder can move
        // between external and internal cache across calls.
        if (base == null) {
            base = PlayApplication.getContext().getCacheDir();
        }
        File dir = new File(base, "video-cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static long getVideoCacheSizes() {
        return getFolderSize(getVideoCacheDir());
    }

    public static void cleanVideoCacheDir() {
        deleteContents(getVideoCacheDir());
    }

    /** Clears Glide's disk cache (must run off the main thread). */
    public static void cleanGlideImageCacheDir() {
        Glide.get(PlayApplication.getContext()).clearDiskCache();
    }

    /** Total bytes of the files under file (0 for null or missing). */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles is null for an unreadable folder or an I/O error; such a folder counts as 0.
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /** Bytes as text: "0K" below 1 KB, else e.g. "12.50KB", "3.20MB", "1.05GB". */
    public static String getFormatSize(double size) {
        // Each step divides by 1024 and stops at the first unit whose value reaches 1; e.g. 12800
        // bytes gives kb 12.5 and mb below 1, so "12.50KB", and 5242880 gives mb 5.0, so "5.00MB".
        double kb = size / 1024;
        if (kb < 1) {
            return "0K";
        }
        double mb = kb / 1024;
        if (mb < 1) {
            return scale(kb) + "KB";
        }
        double gb = mb / 1024;
        if (gb < 1) {
            return scale(mb) + "MB";
        }
        return scale(gb) + "GB";
    }

    private static String scale(double v) {
        // Going through Double.toString gives BigDecimal the short decimal text, such as 12.5,
        // rather than the exact binary value; two places half up then turns 3.276 into "3.28".
        return new BigDecimal(Double.toString(v)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private static void deleteContents(File dir) {
        // The folder itself is kept; only its contents go.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A folder is emptied before its own delete, since delete fails on a non-empty
            // directory.
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
