/*
 * Validates mobile numbers, measures the display width of mixed text and formats durations.
 */
package com.renvovel.knarfytrebil.player.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String checks and formats.
 */
public class StringUtils {
    /**
     * Exactly 11 digits: "13812345678" matches, while "12812345678" and any 12-digit number do
     * not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** True for an 11-digit mainland mobile number starting 13..19. */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /** Length where each non-ASCII character (e.g. a Chinese one) counts 2 and others 1. */
    public static int getLength(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // Counts UTF-16 units, so "ab中" is 4 and a character outside the BMP counts 4.
            length += s.charAt(i) > 0x7F ? 2 : 1;
        }
        return length;
    }

    /** Seconds as "mm:ss", e.g. 75 gives "01:15". */
    public static String formatTime(int seconds) {
        // Negative input reads "00:00". Minutes are not capped, so 3700 gives "61:40".
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
