/* Stand-in for core's TypefaceCompat: only the members the app's code names, for paths no job reaches. */
package typeface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import cache.SimpleLruCache;

import fontres.FamilyEntry;

import androidx.core.content.res.ResourcesCompat.FontCallback;

public final class TypefaceLoader {
    public static final SimpleLruCache cache = new SimpleLruCache(16);
    public static final Impl impl = new Impl();

    public static Object createKey(Resources resources, int id, int style) {
        return resources.hashCode() + "-" + id + "-" + style;
    }

    public static Typeface createFromFamily(Context context, FamilyEntry entry, Resources resources, int id, int style, FontCallback callback) {
        // Always null; core builds the typeface.
        return null;
    }

    /** core's TypefaceCompatBaseImpl. */
    public static final class Impl {
        public Typeface createFromFontFile(Context context, Resources resources, int id, String path, int style) {
            // Always null; core loads the font file.
            return null;
        }
    }
}
