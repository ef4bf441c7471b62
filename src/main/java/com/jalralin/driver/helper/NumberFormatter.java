/*
 * Rounds and formats money and distance values with dot decimals whatever the device locale,
 * because every formatter is built for Locale.ENGLISH. roundToStep and roundToStepValue share one
 * rounding rule: they snap a value to a multiple of stepValue by FLOOR, by CEIL or, for any other
 * priceType, to the nearest multiple. The first returns the text and the second parses it back.
 * Steps of 1 or more give whole numbers, and smaller steps keep two decimals.
 */
package com.jalralin.driver.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
    public static String roundToStep(double value, double stepValue, String priceType) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        String formattedValue = "";
        // With step 5 and value 123.4, the quotient 24.68 becomes 24 for FLOOR (120), 25 for CEIL
        // (125) or 25 for nearest (125). The outer Math.round drops any fraction left by a step
        // such as 2.5.
        if (stepValue >= 1) {
            decimalFormat.applyPattern("###.##");
            // A null priceType throws NullPointerException at the switch.
            switch (priceType) {
                case "FLOOR":
                    value = Math.round(Math.floor(value / stepValue) * stepValue);
                    break;
                case "CEIL":
                    value = Math.round(Math.ceil(value / stepValue) * stepValue);
                    break;
                default:
                    value = Math.round(Math.round(value / stepValue) * stepValue);
            }
            formattedValue = decimalFormat.format(value).replace(",", ".");
        } else {
            // The pattern ###.00 always prints two decimals but no leading zero, so 0.5 prints as
            // ".50".
            decimalFormat.applyPattern("###.00");
            BigDecimal val = new BigDecimal(value), step = new BigDecimal(stepValue);
            // The quotient is taken as a BigDecimal with CEILING rounding at the value's scale,
            // then floored or ceiled. Value 12.34 with step 0.5 gives 24.68, so CEIL yields 12.50
            // and FLOOR 12.00. A zero step makes this division throw ArithmeticException.
            double trunc = val.divide(step, RoundingMode.CEILING).doubleValue();
            switch (priceType) {
                case "FLOOR":
                    value = Math.floor(trunc) * stepValue;
                    break;
                case "CEIL":
                    value = Math.ceil(trunc) * stepValue;
                    break;
                default:
                    // The nearest-step case skips the BigDecimal quotient and rounds value /
                    // stepValue directly.
                    value = Math.round(value / stepValue) * stepValue;
            }
            formattedValue = decimalFormat.format(value).replace(",", ".");
        }
        return formattedValue;
    }

    public static double roundToStepValue(double value, double stepValue, String priceType) {
        double roundedValue;
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        if (stepValue >= 1) {
            decimalFormat.applyPattern("###.##");
            switch (priceType) {
                case "FLOOR":
                    value = Math.round(Math.floor(value / stepValue) * stepValue);
                    break;
                case "CEIL":
                    value = Math.round(Math.ceil(value / stepValue) * stepValue);
                    break;
                default:
                    value = Math.round(Math.round(value / stepValue) * stepValue);
            }
            // Parsing the formatted text back limits the double to what was printed; for example,
            // "12.50" gives 12.5.
            roundedValue = Double.valueOf(decimalFormat.format(value).replace(",", "."));
        } else {
            BigDecimal val = new BigDecimal(value), step = new BigDecimal(stepValue);
            double trunc = val.divide(step, RoundingMode.CEILING).doubleValue();
            decimalFormat.applyPattern("###.00");
            switch (priceType) {
                case "FLOOR":
                    value = Math.floor(trunc) * stepValue;
                    break;
                case "CEIL":
                    value = Math.ceil(trunc) * stepValue;
                    break;
                default:
                    value = Math.round(value / stepValue) * stepValue;
            }
            roundedValue = Double.valueOf(decimalFormat.format(value).replace(",", "."));
        }
        return roundedValue;
    }

    public static String formatAdaptive(double value, double stepValue) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        // A fractional step such as 0.5 gives two decimals, and a whole step gives none.
        // DecimalFormat's default half-even rounding then turns 2.5 into "2" and 3.5 into "4".
        if (stepValue % 1 != 0) {
            decimalFormat.applyPattern("##0.00");
        } else {
            decimalFormat.applyPattern("###");
        }
        return decimalFormat.format(value).replace(",", ".");
    }

    public static String formatPrice(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        decimalFormat.applyPattern("##0.00");
        String formattedValue = "0";
        // Zero, negative and NaN values return "0" with no decimals, while positive ones always
        // get two, so 7 becomes "7.00".
        if (value > 0) {
            formattedValue = decimalFormat.format(value).replace(",", ".");
        }
        return formattedValue;
    }

    public static double roundToThreeDecimals(double dataToFormat) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        // Rounds half-even to three places, so 1.23456 becomes 1.235.
        decimalFormat.applyPattern("###.###");
        return Double.valueOf(decimalFormat.format(dataToFormat).replace(",", "."));
    }

    public static String formatByCurrency(double value, String currency) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        String formattedValue;
        switch (currency) {
            case "BYR":
                // rounded to whole thousands
                decimalFormat.applyPattern("###");
                // Rounds to the nearest thousand: 12499 gives 12 × 1000 = 12000, and 12500 gives
                // 13000.
                formattedValue = decimalFormat.format(Math.round(Math.round(value / 1000) * 1000));
                break;
            case "RUB":
                // Prints whole units with half-even rounding, so 10.5 prints "10".
                decimalFormat.applyPattern("###");
                formattedValue = decimalFormat.format(value);
                break;
            default:
                decimalFormat.applyPattern("###.##");
                formattedValue = decimalFormat.format(value).replace(",", ".");
        }
        return formattedValue;
    }
}
