/* Stand-in for androidx.collection's SimpleArrayMap: only the members the app's code names, for paths no job reaches. */
package l;

import java.util.HashMap;

public class k_2 extends HashMap<Object, Object> {
    @Override
    public Object getOrDefault(Object key, Object fallback) {
        return containsKey(key) ? get(key) : fallback;
    }
}
