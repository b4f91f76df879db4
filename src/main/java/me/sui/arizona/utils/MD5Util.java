/*
 * Computes the 32-character lowercase hexadecimal MD5 digest of a string's UTF-8 bytes.
 */
package me.sui.arizona.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 字符串(UTF-8)的MD5，32位小写十六进制
     */
    public static String MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            char[] chars = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Each byte gives two characters, high nibble first. The mask removes sign
                // extension: byte 0xE9 (-23) >> 4 is -2, and -2 & 0x0f is 14, which gives 'e'; the
                // low nibble 9 gives '9'.
                chars[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                chars[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5与UTF-8是每个Java平台都必须提供的
            throw new IllegalStateException(e);
        }
    }
}
