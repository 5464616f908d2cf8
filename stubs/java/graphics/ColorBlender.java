/* Stand-in for core's ColorUtils: only the members the app's code names, for paths no job reaches. */
package graphics;

import android.graphics.Color;

public final class ColorBlender {
    public static int compositeColors(int foreground, int background) {
        // Picks one color; core blends them by alpha.
        return Color.alpha(foreground) == 255 ? foreground : background;
    }
}
