/* Stand-in for appcompat's AlertDialog: its controller d lays out title, message, custom view and buttons. */
package e;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import event.EventHandler;

public class e_2 extends EventHandler {
    public final d_2 d;

    public e_2(Context context, int theme) {
        super(context, c(context, theme));
        d = new d_2(getContext(), this);
    }

    /** A resource id is used as it is; 0 takes the theme's alert dialog theme. */
    public static int c(Context context, int theme) {
        if ((theme >>> 24) != 0) {
            return theme;
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(d.installContent());
    }
}
