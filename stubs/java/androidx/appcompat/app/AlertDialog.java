/* Stand-in for appcompat's AlertDialog: its controller lays out title, message, custom view and buttons. */
package androidx.appcompat.app;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

public class AlertDialog extends AppCompatDialog {
    public final AlertController mAlert;

    public AlertDialog(Context context, int theme) {
        super(context, resolveDialogTheme(context, theme));
        mAlert = new AlertController(getContext(), this);
    }

    /** A resource id is used as it is; 0 takes the theme's alert dialog theme. */
    public static int resolveDialogTheme(Context context, int theme) {
        if ((theme >>> 24) != 0) {
            return theme;
        }
        TypedValue value = new TypedValue();
        // Reads the platform alertDialogTheme attribute, where appcompat reads its own attribute
        // of that name.
        context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mAlert.installContent());
    }
}
