/*
 * Turns a finger lift on the device list into a pairing request. It finds the row under the touch,
 * maps it to an adapter position, dismisses the fragment's helper and asks BluetoothHelper to pair
 * with the device at that position in the list's devices. It never claims the gesture, so the
 * RecyclerView keeps handling scrolling itself.
 */
package app.dongle;

import recycler.BaseViewHolder;
import recycler.RecyclerTouchListener;

import android.bluetooth.BluetoothDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalia.finkiosk.modules.BluetoothHelper;

public final class DeviceListTouchListener implements RecyclerTouchListener {
    public final DeviceListView owner;

    public DeviceListTouchListener(DeviceListView view) {
        this.owner = view;
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        DeviceListView listView = this.owner;
        DeviceInfoFragment fragment = listView.owner;
        // Action 1 is ACTION_UP, so only a finished touch selects a device.
        if (1 == event.getAction()) {
            float x = event.getX();
            float y = event.getY();
            // find the topmost child under the touch point
            int index = view.mChildHelper.getUnhiddenCount() - 1;
            View child;
            while (true) {
                if (index < 0) {
                    child = null;
                    break;
                }
                child = view.mChildHelper.getChildAtOffset(index);
                float translationX = child.getTranslationX();
                float translationY = child.getTranslationY();
                // The bounds include each child's translation, so rows that are mid-animation are
                // hit where they are drawn. Scanning from the last child finds the row drawn on
                // top.
                if (x >= child.getLeft() + translationX && x <= child.getRight() + translationX
                        && y >= child.getTop() + translationY && y <= child.getBottom() + translationY) {
                    break;
                }
                index--;
            }
            BaseViewHolder holder = RecyclerView.getChildViewHolderInt(child);
            int position = -1;
            if (holder != null) {
                RecyclerView ownerRecyclerView = holder.ownerRecyclerView;
                if (ownerRecyclerView != null) {
                    position = ownerRecyclerView.getAdapterPositionInRecyclerView(holder);
                }
            }
            // Position stays -1 when no holder or owning RecyclerView is found, so a touch outside
            // the rows pairs nothing. A valid position also indexes devices, so that list must
            // follow the adapter order.
            if (position >= 0) {
                fragment.helper.dismiss();
                BluetoothHelper.getInstance(fragment.context).pairDevice((BluetoothDevice) listView.devices.get(position));
            }
            // Returning false leaves the event to the RecyclerView, so onTouchEvent is never
            // called and is empty.
            return false;
        }
        event.getAction();
        return false;
    }

    @Override
    public final void onTouchEvent(MotionEvent e) {
    }
}
