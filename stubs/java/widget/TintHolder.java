/* Stand-in for appcompat's AppCompatDrawableManager: only the members the app's code names, for paths no job reaches. */
package widget;

import android.graphics.PorterDuff;

public final class TintHolder {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
}
