/* Stand-in for appcompat's AlertController.AlertParams, the fields the date warning sets. */
package app.ui;

import android.content.DialogInterface;

public class DialogBuilder {
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
}
