/*
 * Checks that IdCardValidator.validateIdCard returns an empty string for a valid 18-character
 * resident ID and a non-empty string for each malformed one.
 */
package com.welrotec.bms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class IdCardValidatorTest {

    @Test
    public void acceptsOnlyRealResidentIds() throws Exception {
        // A valid number whose last character, the check character, is X rather than a digit.
        assertEquals("", IdCardValidator.validateIdCard("11010519491231002X"));
        // Wrong check character, 30 February (with the right check digit), 17 characters.
        assertNotEquals("", IdCardValidator.validateIdCard("110105194912310021"));
        assertNotEquals("", IdCardValidator.validateIdCard("110105194902300020"));
        assertNotEquals("", IdCardValidator.validateIdCard("11010519491231002"));
    }
}
