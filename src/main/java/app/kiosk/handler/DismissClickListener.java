/*
 * Button handler that only dismisses the dialog it belongs to and keeps no state.
 */
package app.kiosk.handler;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        paramDialogInterface.dismiss();
    }
}
