/*
 * Stateless static helpers. concat uses string concatenation, so a null argument appears in the
 * result as the text "null".
 */
package checksum;

/**
 * String helpers for the message builders: joining two strings, seeding a builder, and the
 * 1..n table the message codes are matched against.
 */
public final class Checksum {

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder compute(String value) {
        return new StringBuilder(value);
    }

    /** The numbers 1 to n in order. */
    public static int[] values(int n) {
        // For example, values(3) gives {1, 2, 3}. An n of 0 gives an empty array, and a negative n
        // throws NegativeArraySizeException.
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            table[i] = i + 1;
        }
        return table;
    }
}
