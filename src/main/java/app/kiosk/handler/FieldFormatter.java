/*
 * Static helpers for building host messages and restoring fragment views. fitLength right-pads a
 * builder with spaces, append chains four strings onto a builder, and restoreState maps an integer
 * state code to removal or a visibility.
 */
package app.kiosk.handler;

import android.view.View;
import android.view.ViewGroup;

/**
 * Fixed-width field helpers for the host messages. Alphanumeric fields are left-justified and
 * padded with spaces on the right; callers cut longer values themselves.
 */
public final class FieldFormatter {

    /**
     * Pads seeded, which starts as value, with spaces up to width. A value already that wide or
     * wider comes back unchanged.
     */
    public static String fitLength(String value, int width, StringBuilder seeded) {
        // The result is built only from seeded; value itself is never read. For example,
        // fitLength("AB", 5, new StringBuilder("AB")) returns "AB   ".
        while (seeded.length() < width) {
            seeded.append(' ');
        }
        return seeded.toString();
    }

    /** Appends the four strings in order, in place. */
    public static void append(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    /** Applies a fragment's final state to its view: 1 removed, 2 visible, 3 gone, 4 invisible. */
    public static void restoreState(View view, int state) {
        // Removal casts the parent to ViewGroup, so state 1 needs a view that is attached to a
        // parent. Any state other than 1, 2 or 3, e.g. 0 or 5, also ends up INVISIBLE.
        if (state == 1) {
            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            view.setVisibility(state == 2 ? View.VISIBLE : state == 3 ? View.GONE : View.INVISIBLE);
        }
    }
}
