/*
 * Hashes a string's UTF-8 bytes with MD5 and spells the 16-byte digest as hex, treating null like
 * an empty string.
 */
package com.renvovel.knarfytrebil.player.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class Md5Util {

    /** MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
    public static String strToMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((str == null ? "" : str).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The mask drops the sign bits that the shift keeps: byte -1 (0xFF) shifts to -1,
                // masks to 15 and prints 'f'.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
