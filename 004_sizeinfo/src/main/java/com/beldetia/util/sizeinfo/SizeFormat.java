/*
 * Renders a byte count as bytes, kB, MB or GB in steps of 1024, with the number of decimals fixed
 * at construction.
 */
package com.beldetia.util.sizeinfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class SizeFormat {

    private final NumberFormat formatter;

    public SizeFormat(final int numDigits) {
        if (numDigits == 0) {
            formatter = new DecimalFormat("0");
        } else if (numDigits < 1 || numDigits > 3) {
            throw new IllegalArgumentException(
                    "Illegal number of digits: " + numDigits);
        } else {
            // Taking numDigits + 2 characters of "0.000" gives "0.0", "0.00" or "0.000", and the
            // English symbols make the decimal separator a dot.
            formatter = new DecimalFormat(
                    "0.000".substring(0, numDigits + 2),
                    new DecimalFormatSymbols(Locale.ENGLISH));
        }
    }

    public String format(final long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException(
                    "Negative value not accepted: " + bytes);
        }
        final String[] sizePart = {"bytes", "kB", "MB", "GB"};
        int multiplier = 0;
        double size = bytes;
        // Division stops at GB, so larger values stay in GB. With one digit, 1536 gives 1.5 kB,
        // while 500 gives 500 bytes with no decimals.
        while (multiplier < sizePart.length - 1 && size >= 1024) {
            size /= 1024;
            multiplier++;
        }
        final String sizeVal = multiplier == 0
                ? String.valueOf((long) size)
                : formatter.format(size);
        return sizeVal + " " + sizePart[multiplier];
    }

}
