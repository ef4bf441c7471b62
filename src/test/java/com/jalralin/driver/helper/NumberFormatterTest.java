/*
 * Checks NumberFormatter's rounding to a tariff step, both as text and as a number: a whole step
 * gives text without decimals, a fractional step gives two, and a zero step must raise
 * ArithmeticException.
 */
package com.jalralin.driver.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rounding of costs to the tariff's step, as the bill and the taximeter show them. */
public class NumberFormatterTest {

    @Test
    public void wholeStepsRoundDownUpOrToTheNearest() {
        assertEquals("135", NumberFormatter.roundToStep(137, 5, "FLOOR"));
        assertEquals("140", NumberFormatter.roundToStep(137, 5, "CEIL"));
        // NONE rounds to the nearest step: 137 / 5 = 27.4 gives 27 steps, so 135, while 138 / 5 =
        // 27.6 gives 28, so 140.
        assertEquals("135", NumberFormatter.roundToStep(137, 5, "NONE"));
        assertEquals(140.0, NumberFormatter.roundToStepValue(138, 5, "NONE"), 0);
    }

    @Test
    public void fractionalStepsKeepTwoDecimals() {
        assertEquals("12.00", NumberFormatter.roundToStep(12.34, 0.5, "FLOOR"));
        assertEquals("12.50", NumberFormatter.roundToStep(12.34, 0.5, "CEIL"));
        assertEquals(12.5, NumberFormatter.roundToStepValue(12.34, 0.5, "CEIL"), 0);
    }

    @Test(expected = ArithmeticException.class)
    public void aZeroStepIsRefused() {
        NumberFormatter.roundToStep(12.34, 0, "FLOOR");
    }
}
