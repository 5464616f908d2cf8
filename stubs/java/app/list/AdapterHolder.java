/* Stand-in for recyclerview's RecyclerView.Adapter: rows come from createViewHolder and bindViewHolder; observable.notifyChanged() rebuilds them. */
package app.list;

import android.database.DataSetObservable;
import android.view.ViewGroup;

import recycler.BaseViewHolder;

public abstract class AdapterHolder {
    public final DataSetObservable observable = new DataSetObservable();

    public abstract int getItemCount();

    public abstract void bindViewHolder(BaseViewHolder holder, int position);

    /**
     * Takes no view type, unlike androidx's createViewHolder.
     */
    public abstract BaseViewHolder createViewHolder(ViewGroup parent);
}
