/* Stand-in for appcompat's AlertController.AlertParams, the rest of the fields the app sets by name. */
package dialog;

import android.content.DialogInterface;
import android.view.View;

import app.ui.DialogBuilder;

public class DialogParams extends DialogBuilder {
    public View view;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnDismissListener dismissListener;
    public boolean cancelable = true;
}
