/* Stand-in for androidx.recyclerview.widget.LinearLayoutManager: RecyclerView here always lays its rows out vertically. */
package androidx.recyclerview.widget;

public class LinearLayoutManager {
}
