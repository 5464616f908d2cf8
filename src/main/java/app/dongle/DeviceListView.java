/*
 * A scrollable list view of Bluetooth devices. The constructor inflates the list layout into this
 * frame, gives the RecyclerView a vertical layout and a mode 0 InfoListAdapter that reads the
 * devices field, and attaches a touch listener built on this view. setDeviceList replaces the
 * contents and tells the adapter to redraw.
 */
package app.dongle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalia.finkiosk.R;

import java.util.ArrayList;

public final class DeviceListView extends FrameLayout {
    
    public final InfoListAdapter adapter;
    
    public final DeviceInfoFragment owner;
    
    public ArrayList devices;
    public final RecyclerView recyclerView;
    
    public DeviceListView(DeviceInfoFragment owner, Context context) {
        super(context);
        this.owner = owner;
        View.inflate(context, R.layout.standard_list, this);
        recyclerView = findViewById(R.id.standard_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new InfoListAdapter(0, this);
        recyclerView.setAdapter(adapter);
        DeviceListTouchListener touchListener = new DeviceListTouchListener(this);
        recyclerView.mOnItemTouchListeners.add(touchListener);
    }
    
    /**
     * The list must not be null. Its elements are copied into a new ArrayList, so later changes to
     * the caller's list do not show until this method is called again.
     */
    public void setDeviceList(ArrayList<BluetoothDevice> list) {
        ArrayList old = this.devices;
        if (old != null) {
            old.clear();
            this.devices = null;
            this.devices = new ArrayList<BluetoothDevice>();
        } else {
            this.devices = new ArrayList<BluetoothDevice>();
        }
        this.devices.addAll(list);
        adapter.observable.notifyChanged();
    }
}
