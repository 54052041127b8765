/*
 * Turns text into upper-case initials one code point at a time, asking an ICU transliterator for
 * the Latin reading of each Han character.
 */
package com.renvovel.knarfytrebil.player.util;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Chinese to pinyin initials, through the platform's ICU transliterator (API 29+).
 */
public class PinyinUtil {
    /**
     * Built on first use and reused; access is serialized by the synchronized method.
     */
    private static Transliterator transliterator;

    /**
     * The upper-case pinyin initial of every Chinese character: "北京" gives "BJ", "石家庄"
     * gives "SJZ". Other characters pass through upper-cased; spaces are dropped. Below API 29
     * the text is only upper-cased.
     */
    public static synchronized String getEveryHanziDaxie(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Steps by code point, so a Han character outside the BMP is handled as one character, not
        // two halves.
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c)) {
                continue;
            }
            String s = new String(Character.toChars(c));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                if (transliterator == null) {
                    transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                }
                // Han-Latin gives the reading and Latin-ASCII strips tone marks; for example, a
                // reading "běi" becomes "bei" and contributes "B".
                String latin = transliterator.transliterate(s).trim();
                // If the transliterator returns nothing, the original character is kept.
                if (!latin.isEmpty()) {
                    s = latin.substring(0, 1);
                }
            }
            // Locale.US keeps case mapping independent of the device language.
            out.append(s.toUpperCase(Locale.US));
        }
        return out.toString();
    }
}
