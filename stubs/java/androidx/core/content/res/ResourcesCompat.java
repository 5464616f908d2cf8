/* Stand-in for core's ResourcesCompat.FontCallback: only the members the app's code names, for paths no job reaches. */
package i;

import android.graphics.Typeface;

public class O_2 {
    public void b(Typeface typeface) {
    }
}
