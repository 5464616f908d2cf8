/* Stand-in for androidx.collection's LruCache: only the members the app's code names, for paths no job reaches. */
package cache;

import android.util.LruCache;

public class SimpleLruCache extends LruCache<Object, Object> {
    public SimpleLruCache(int maxSize) {
        super(maxSize);
    }
}
