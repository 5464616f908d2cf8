/*
 * Holds one device row of the list and caches its device_name TextView, so binding needs no
 * further lookup.
 */
package app.dongle;

import com.pridalia.finkiosk.R;
import recycler.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

public final class DeviceViewHolder extends BaseViewHolder {
    public final TextView label;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        this.label = itemView.findViewById(R.id.device_name);
    }
}
