/* Stand-in for androidx.recyclerview.widget.LinearLayoutManager: RecyclerView here always lays its rows out vertically. */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    /**
     * Ignores the context and stores nothing, unlike androidx.
     */
    public LinearLayoutManager(Context context) {
    }
}
