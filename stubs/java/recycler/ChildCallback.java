/* Stand-in for recyclerview's ChildHelper.Callback: only the members the app's code names, for paths no job reaches. */
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public class ChildCallback {
    public RecyclerView recyclerView;
}
