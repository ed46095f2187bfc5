/*
 * Checks InputValidator's three rules on one valid value and values that break a single rule each:
 * length, first digit, a letter in a phone number; the province character, letter and digit count
 * of a plate; spaces or underscores in a name.
 */
package com.pelnezo.ivms8700.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InputValidatorTest {
    @Test
    public void mobilePhoneIsElevenDigitsStartingWithOne() {
        assertTrue(InputValidator.isMobilePhoneLegal("13812345678"));
        assertFalse(InputValidator.isMobilePhoneLegal("1381234567"));
        assertFalse(InputValidator.isMobilePhoneLegal("23812345678"));
        assertFalse(InputValidator.isMobilePhoneLegal("1381234567a"));
    }

    @Test
    public void carNumberIsAMainlandPlate() {
        assertTrue(InputValidator.isCarNumLegal("浙A12345"));
        // One letter more before the five digits is also accepted.
        assertTrue(InputValidator.isCarNumLegal("京AD12345"));
        assertFalse(InputValidator.isCarNumLegal("AB12345"));
        assertFalse(InputValidator.isCarNumLegal("浙112345"));
        assertFalse(InputValidator.isCarNumLegal("浙A1234"));
    }

    @Test
    public void nameHoldsOnlyChineseLettersAndDigits() {
        assertTrue(InputValidator.isNameLegal("王小明Tom3"));
        // An empty name passes.
        assertTrue(InputValidator.isNameLegal(""));
        assertFalse(InputValidator.isNameLegal("王 小明"));
        assertFalse(InputValidator.isNameLegal("Tom_3"));
    }
}
