/*
 * One RecyclerView adapter serves two lists, chosen by mode. With 0, the data object is a
 * DeviceListView and each row shows a Bluetooth device name. With any other value it is a
 * TransactionHistoryFragment, and each row shows a record's date and time beside its content.
 * getItemCount, createViewHolder and bindViewHolder all switch on the same mode, so mode and data
 * type must match or the casts fail.
 */
package app.dongle;

import app.list.AdapterHolder;
import recycler.BaseViewHolder;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.utils.HexTextUtils;
import com.pridalia.finkiosk.R;

public final class InfoListAdapter extends AdapterHolder {

  public final int mode;

  public final Object data;

  public InfoListAdapter(int mode, Object data) {
    this.mode = mode;
    this.data = data;
  }

  @Override
  public final int getItemCount() {
    switch (mode) {
      case 0:
        return ((DeviceListView) data).devices.size();
      default:
        return ((TransactionHistoryFragment) data).records.size();
    }
  }

  @Override
  public final void bindViewHolder(BaseViewHolder holder, int position) {
    switch (mode) {
      case 0:
        DeviceListView deviceListView = (DeviceListView) data;
        ((DeviceViewHolder) holder).label.setText(((BluetoothDevice) deviceListView.devices.get(position)).getName());
        break;

      default:
        final RowViewHolder rowviewholder = (RowViewHolder) holder;

        TransactionHistoryFragment historyFragment = (TransactionHistoryFragment) data;
        // Date and time are joined by a single space to form the left column text.
        final String leftstring = ((TransactionRecord) historyFragment.records.get(position)).date
            + " " + ((TransactionRecord) historyFragment.records.get(position)).time;
        // Text size is set again on every bind from the fragment's current textSize.
        HexTextUtils.setTextSizeCompat(rowviewholder.t01, historyFragment.textSize);
        HexTextUtils.setTextSizeCompat(rowviewholder.t02, historyFragment.textSize);

        rowviewholder.t01.setText(leftstring);
        rowviewholder.t02.setText(((TransactionRecord) historyFragment.records.get(position)).content);

        // Alternate row background colors
        if (position % 2 == 0) {
          rowviewholder.t01.setBackgroundColor(Color.argb(50, 32, 29, 60));
          rowviewholder.t02.setBackgroundColor(Color.argb(50, 32, 29, 60));
        } else {
          rowviewholder.t01.setBackgroundColor(Color.argb(255, 255, 255, 255));
          rowviewholder.t02.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }
    }
  }

  @Override
  public final BaseViewHolder createViewHolder(ViewGroup parent) {
    switch (mode) {
      case 0:
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(layout);

      default:
        View rowview = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list_row, parent, false);

        final RowViewHolder rowviewholder = new RowViewHolder(rowview);
        LinearLayout container = rowview.findViewById(R.id.RowRoot);
        rowviewholder.t01 = rowview.findViewById(R.id.LeftText1);
        rowviewholder.t02 = rowview.findViewById(R.id.RightText1);

        return rowviewholder;

    }
  }

}
