/* Stand-in for appcompat's ResourceManagerInternal: only the members the app's code names, for paths no job reaches. */
package widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class ResourceCache {
    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public Drawable getDrawable(Context context, int resId, boolean failIfNotKnown) {
        // Ignores failIfNotKnown, which in appcompat can make it return null.
        return context.getDrawable(resId);
    }
}
