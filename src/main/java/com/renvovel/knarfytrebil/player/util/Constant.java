package com.renvovel.knarfytrebil.player.util;

/**
 * Values shared across screens while the process lives.
 */
public class Constant {
    /** Code of the latest push message being handled, null when none. */
    public static String CODE;

    /** Avatar URL shown for the user's own gifts in the live room; null shows the placeholder. */
    public static String MY_AVATAR_URL;
}
