/* Stand-in for appcompat's ThemeUtils: only the members the app's code names, for paths no job reaches. */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

public final class ColorHelper {
    public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE_SET = new int[0];

    public static int getThemeAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static int getDisabledThemeAttrColor(Context context, int attr) {
        // Masks alpha with a fixed value; appcompat scales it by the theme's disabledAlpha.
        return getThemeAttrColor(context, attr) & 0x4DFFFFFF;
    }

    public static ColorStateList getThemeAttrColorStateList(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Null for a literal color; appcompat wraps it in a list.
        return context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0 ? context.getColorStateList(value.resourceId) : null;
    }
}
