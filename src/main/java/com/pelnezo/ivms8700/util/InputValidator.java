/*
 * Whole-text regex checks for phone numbers, plates and names. Each pattern is compiled once, and
 * matches() must cover the entire text.
 */
package com.pelnezo.ivms8700.util;

import java.util.regex.Pattern;

public class InputValidator {
    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    private static final Pattern MOBILE_PHONE = Pattern.compile("^1\\d{10}$");

    /**
     * A mainland plate: the province character, the issuing letter, then 5 or 6 letters or digits.
     */
    private static final Pattern CAR_NUMBER = Pattern.compile(
            "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Za-z][A-Za-z0-9]{5,6}$");

    /**
     * Chinese characters, letters and digits only; the empty text passes, so deleting works.
     */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]*$");

    /**
     * Example: "13812345678" passes, while "2381234567" and "1381234567890" fail. A null text
     * throws, because Pattern.matcher rejects null.
     */
    public static boolean isMobilePhoneLegal(String text) {
        return MOBILE_PHONE.matcher(text).matches();
    }

    public static boolean isCarNumLegal(String text) {
        // "浙A12345" passes; "AB12345" fails because it lacks the leading province character.
        return CAR_NUMBER.matcher(text).matches();
    }

    public static boolean isNameLegal(String text) {
        return NAME.matcher(text).matches();
    }
}
