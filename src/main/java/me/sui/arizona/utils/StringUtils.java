/*
 * Two input checks: blank text, and an 11-digit mainland mobile number.
 */
package me.sui.arizona.utils;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 中国大陆手机号：1开头，第二位3-9，共11位数字
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * null、空串或只含空白字符时为true
     */
    public static boolean isEmpty(String str) {
        // trim() strips spaces, tabs and line breaks, so "  \n" counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否为11位手机号
     */
    public static boolean isPhoneNum(String str) {
        // Example: "13800000001" matches, while "12800000000" fails on its second digit.
        return str != null && PHONE.matcher(str).matches();
    }
}
