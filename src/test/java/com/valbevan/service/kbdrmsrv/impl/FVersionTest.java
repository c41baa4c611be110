/*
 * Checks FVersion.isLargeThan on numeric parts, uneven lengths and equal versions; "1.10" beats
 * "1.9" because 10 > 9 as numbers.
 */
package com.valbevan.service.kbdrmsrv.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FVersionTest {
    @Test
    public void partsCompareAsNumbersFromTheLeftAndMissingOnesCountAsZero() {
        assertTrue(new FVersion("1.10").isLargeThan("1.9"));
        assertTrue(new FVersion("2").isLargeThan("1.9.9"));
        assertTrue(new FVersion("1.0.1").isLargeThan("1"));
        assertFalse(new FVersion("1.0").isLargeThan("1"));
        // "" splits to one empty part, parsed as 0, so it equals "0".
        assertFalse(new FVersion("").isLargeThan("0"));
    }
}
