/* Stand-in for recyclerview's RecyclerView.ViewHolder: the row view, its list and its position. */
package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder {
    public final View itemView;
    public RecyclerView ownerRecyclerView;
    public int position = -1;
    public int flags;
    public int wasImportantForAccessibility;
    public int pendingAccessibilityState = -1;

    /**
     * Takes a null view without complaint, unlike RecyclerView.ViewHolder, which throws
     * IllegalArgumentException.
     */
    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public boolean isTmpDetached() {
        return (flags & 256) != 0;
    }

    public boolean shouldIgnore() {
        return (flags & 128) != 0;
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }
}
