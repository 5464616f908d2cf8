/*
 * Dismiss handler that drops references held by the dialog's owner once the dialog closes. The
 * action code decides which: 0 nulls the input field and event handler of a SetFragmentActivity,
 * and any other code nulls the helper and device list of a DeviceInfoFragment.
 */
package app.kiosk.handler;

import android.content.DialogInterface;

import app.dongle.DeviceInfoFragment;
import com.pridalia.finkiosk.SetFragmentActivity;

public final class DialogDismissListener
        implements DialogInterface.OnDismissListener
{
    public final int action;
    public final Object owner;

    public DialogDismissListener(int paramInt, Object paramObject)
    {
        this.action = paramInt;
        this.owner = paramObject;
    }

    @Override
    public final void onDismiss(DialogInterface paramDialogInterface)
    {
        switch (this.action)
        {
        case 0:
            ((SetFragmentActivity)this.owner).inputField = null;
            ((SetFragmentActivity)this.owner).eventHandler = null;
            return;
        default:
            ((DeviceInfoFragment)this.owner).helper = null;
            ((DeviceInfoFragment)this.owner).deviceList = null;
            return;
        }
    }
}
