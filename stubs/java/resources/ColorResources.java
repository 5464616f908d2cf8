/* Stand-in for appcompat's AppCompatResources: only the members the app's code names, for paths no job reaches. */
package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ColorResources {
    public static final Object LOCK = new Object();

    public static Drawable getDrawable(Context context, int resId) {
        // Plain lookup; appcompat also applies tints.
        return context.getDrawable(resId);
    }
}
