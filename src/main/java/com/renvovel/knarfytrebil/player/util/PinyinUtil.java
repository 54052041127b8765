package com.renvovel.knarfytrebil.player.util;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Chinese to pinyin, through the platform's ICU transliterator (API 29+).
 */
public class PinyinUtil {
    private static Transliterator transliterator;

    /**
     * Pinyin of every character, upper case, without tones or spaces: "北京" gives "BEIJING".
     * Other characters pass through (upper-cased). Below API 29 the text is only upper-cased.
     */
    public static synchronized String getEveryHanziDaxie(String text) {
        if (text == null) {
            return "";
        }
        String out = text;
        if (Build.VERSION.SDK_INT >= 29) {
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            out = transliterator.transliterate(text);
        }
        return out.replace(" ", "").toUpperCase(Locale.US);
    }
}
