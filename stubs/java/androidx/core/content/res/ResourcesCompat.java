/* Stand-in for core's ResourcesCompat: only the FontCallback members the app's code names, for paths no job reaches. */
package androidx.core.content.res;

import android.graphics.Typeface;

public final class ResourcesCompat {
    public static class FontCallback {
        public void onFontRetrieved(Typeface typeface) {
        }

        public void onFontRetrievalFailed() {
        }
    }
}
