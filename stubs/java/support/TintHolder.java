/* Stand-in for appcompat's AppCompatDrawableManager: only the members the app's code names, for paths no job reaches. */
package support;

import widget.ResourceCache;

public final class TintHolder {
    static final TintHolder INSTANCE = new TintHolder();
    public final ResourceCache manager = new ResourceCache();

    public static TintHolder get() {
        return INSTANCE;
    }
}
