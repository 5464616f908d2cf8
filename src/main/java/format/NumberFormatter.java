package format;

import java.text.DecimalFormat;

/**
 * Number fields of the host messages.
 */
public final class NumberFormatter {

    /** The amount with the pattern, e.g. "##########": no grouping and no fraction. */
    public static String format(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    /** Left zero-padding to the width of the zero pattern: "1100" with "0000000000" gives "0000001100". */
    public static String pad(String digits, String zeroPattern) {
        return digits.length() >= zeroPattern.length() ? digits : zeroPattern.substring(digits.length()) + digits;
    }
}
