/*
 * All stored values go through prefs(), which opens the private "player_data" file of the
 * PlayApplication context on each call; the typed getShare and setShare pairs wrap it, and named
 * accessors such as getToken bind them to the KEY_ constants. Writes use apply, so they reach
 * memory at once and disk later. logoutClearData removes the account keys in one edit, and the
 * file helpers store or copy images into the "images" cache folder that CompressPicture also
 * writes to.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvovel.knarfytrebil.player.PlayApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stored login and profile data (SharedPreferences "player_data" of the application context) and
 * a few file helpers. Getters of unset values return null for strings, -1 for int and long, false
 * for boolean.
 */
public class FileUtils {
    private static final String PREFS = "player_data";

    /**
     * Stored key names; renaming one leaves values saved under the old name unreachable.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ROLE_CHOOSE = "roleChoose";
    private static final String KEY_UNREAD = "unread";
    private static final String KEY_IS_ENTRANCE = "is_entrance";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_HEAD_URL = "useravatar";
    private static final String KEY_IS_ORG = "is_org";
    private static final String KEY_SOURCE = "source";

    /** List row whose audio is paused; kept in memory only, -1 for none. */
    private static int audioPauseItem = -1;

    private static SharedPreferences prefs() {
        // getSharedPreferences returns one cached instance per name within a process, so calling
        // it each time does not reread the file.
        return PlayApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getShareString(String key) {
        return prefs().getString(key, null);
    }

    /** A null value removes the key. */
    public static void setShareString(String key, String value) {
        // apply reports no error; the new value is visible at once to the next read in this
        // process.
        prefs().edit().putString(key, value).apply();
    }

    public static int getShareInt(String key) {
        // -1 is the default, so a stored -1 cannot be told apart from an unset key; the same holds
        // for getShareLong.
        return prefs().getInt(key, -1);
    }

    public static void setShareInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getShareLong(String key) {
        return prefs().getLong(key, -1L);
    }

    public static void setShareLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static boolean getShareBoolean(String key) {
        // false is both the default and a storable value, so an unset flag reads as false.
        return prefs().getBoolean(key, false);
    }

    public static void setShareBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Access token of the signed-in user, null when signed out. */
    public static String getToken() {
        return getShareString(KEY_TOKEN);
    }

    /**
     * Passing null removes only the token key; logoutClearData clears the rest of the account too.
     */
    public static void setToken(String token) {
        setShareString(KEY_TOKEN, token);
    }

    /** Role choice: "1", "2", "3" ("0" or null when unset). */
    public static String getRoleChoose() {
        return getShareString(KEY_ROLE_CHOOSE);
    }

    public static void setRoleChoose(String roleChoose) {
        setShareString(KEY_ROLE_CHOOSE, roleChoose);
    }

    /** "1" when there are unread messages. */
    public static String getUnRead() {
        return getShareString(KEY_UNREAD);
    }

    public static void setUnRead(String unread) {
        setShareString(KEY_UNREAD, unread);
    }

    /** "1" when the user has entered the college. */
    public static String getIsEntrance() {
        return getShareString(KEY_IS_ENTRANCE);
    }

    public static void setIsEntrance(String isEntrance) {
        setShareString(KEY_IS_ENTRANCE, isEntrance);
    }

    /** Last login name, kept after logout to fill the login form. */
    public static String getUsername() {
        return getShareString(KEY_USERNAME);
    }

    public static void setUsername(String username) {
        setShareString(KEY_USERNAME, username);
    }

    public static void setNickname(String nickname) {
        setShareString(KEY_NICKNAME, nickname);
    }

    public static String getMobile() {
        return getShareString(KEY_MOBILE);
    }

    public static void setMobile(String mobile) {
        setShareString(KEY_MOBILE, mobile);
    }

    /** Own avatar URL. */
    public static String getHeadUrl() {
        return getShareString(KEY_HEAD_URL);
    }

    public static void setHeadUrl(String headUrl) {
        setShareString(KEY_HEAD_URL, headUrl);
    }

    /** 1 for an organization account, 0 otherwise. */
    public static int getIsOrg() {
        // Defaults to 0 rather than the -1 of getShareInt, so an unset flag reads as not an
        // organization.
        return prefs().getInt(KEY_IS_ORG, 0);
    }

    public static void setIsOrg(int isOrg) {
        setShareInt(KEY_IS_ORG, isOrg);
    }

    public static int getAudioPauseItem() {
        // Static field shared by every screen and lost when the process ends.
        return audioPauseItem;
    }

    public static void setAudioPauseItem(int position) {
        audioPauseItem = position;
    }

    /**
     * Removes the signed-in user's data (token, profile, flags). Role choice, login name and
     * first-run flags stay.
     */
    public static void logoutClearData() {
        // One editor carries every removal, so the whole clear lands in a single apply.
        prefs().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_UNREAD)
                .remove(KEY_IS_ENTRANCE)
                .remove(KEY_NICKNAME)
                .remove(KEY_MOBILE)
                .remove(KEY_HEAD_URL)
                .remove(KEY_IS_ORG)
                .remove(KEY_SOURCE)
                .apply();
    }

    /** Writes the bitmap as JPEG into the cache folder; null when it cannot be written. */
    public static File storeImageAsFile(Bitmap bitmap) {
        // A null bitmap writes nothing.
        if (bitmap == null) {
            return null;
        }
        File dir = new File(PlayApplication.getContext().getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The img_ prefix keeps these apart from the compress_ files CompressPicture writes to the
        // same folder.
        File file = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90, above the 80 of CompressPicture; the bitmap is neither scaled nor
            // recycled here, so the caller still owns it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Failure gives null here, unlike CompressPicture, which falls back to its input.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Same as storeImageAsFile, returning the file's path (null on failure). */
    public static String storeImage(Bitmap bitmap) {
        File file = storeImageAsFile(bitmap);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * File path for a picked content or file Uri. Without a readable path column the content is
     * copied into the cache folder and that copy's path is returned.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already names a path, so no query is made.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Asks the provider for the DATA column; a provider without it, or one giving a path
            // the app cannot read, leads to the copy below.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // canRead drops paths that the column lists but the app is not allowed to
                    // open.
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            // Any query error also falls through to copying instead of failing.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path before any copying starts.
                cursor.close();
            }
        }
        // Reached for every content Uri without a usable path; a null Uri never gets here.
        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A null stream gives a null path and creates no file.
            if (in == null) {
                return null;
            }
            File dir = new File(context.getCacheDir(), "images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Named from the current milliseconds; the bytes are copied unchanged, without
            // decoding.
            File file = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // Copies 8192 bytes at a time until read reports no more data.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any error during open or copy gives null.
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
