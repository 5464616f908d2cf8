/* Stand-in for appcompat's DrawableUtils: only the members the app's code names, for paths no job reaches. */
package widget;

import android.graphics.drawable.Drawable;

public final class DrawableUtil {
    public static boolean canSafelyMutateDrawable(Drawable drawable) {
        // Skips appcompat's drawable type checks.
        return drawable != null;
    }
}
