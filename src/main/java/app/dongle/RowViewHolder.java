/*
 * List row holder; its constructor passes the view up and leaves both text fields null.
 */
package app.dongle;

import recycler.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

public final class RowViewHolder extends BaseViewHolder {
    public TextView t01;
    public TextView t02;

    public RowViewHolder(View view) {
        super(view);
    }
}
