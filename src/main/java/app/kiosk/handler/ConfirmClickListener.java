/*
 * Dialog button handler whose action code, fixed at construction, decides what owner is cast to.
 * Code 0 sends the PIN typed into a SetFragmentActivity, hashed, over the shared Bluetooth
 * session. Any other code treats owner as a DeviceInfoFragment, closes the dialog and may stop
 * Bluetooth discovery.
 */
package app.kiosk.handler;

import android.content.DialogInterface;

import app.dongle.DeviceInfoFragment;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.BluetoothSession;
import transaction.AppLog;

public final class ConfirmClickListener implements DialogInterface.OnClickListener
{
    public final int action;
    public final Object owner;

    public ConfirmClickListener(int paramInt, Object paramObject)
    {
        this.action = paramInt;
        this.owner = paramObject;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        switch (this.action)
        {
        case 0:
        {
            SetFragmentActivity localActivity = (SetFragmentActivity)this.owner;
            // The value returned by getInstance is ignored; the session is then read from the
            // static dialog field.
            BluetoothHelper.getInstance(localActivity.appContext);
            BluetoothSession localBluetoothSession = BluetoothHelper.dialog;
            String pin = localActivity.inputField.getText().toString();
            // Only the hashed PIN is sent. When sendCommand returns false, a message says no
            // device is connected. The dialog is dismissed in both cases.
            if (!localBluetoothSession.sendCommand(AppLog.hashPin(pin)))
                localBluetoothSession.showMessage("연결된 기기가 없어 PIN정보를 전달 할 수 없습니다.");
            paramDialogInterface.dismiss();
            return;
        }
        default:
        {
            paramDialogInterface.dismiss();
            DeviceInfoFragment localFragment = (DeviceInfoFragment)this.owner;
            // Discovery is stopped only when the device type text contains BLUETOOTH; for other
            // types the dialog just closes.
            if (localFragment.deviceTypeText.getText().toString().contains("BLUETOOTH"))
            {
                BluetoothHelper.getInstance(localFragment.context);
                BluetoothHelper.scanner.stopDiscovery();
            }
            return;
        }
        }
    }
}
