/* Stand-in for appcompat's AlertController.AlertParams, the fields BluetoothHelper.build() reads under their short names. */
package e;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import dialog.DialogParams;

public class b extends DialogParams {
    public final Context a;
    public final LayoutInflater b;
    public Drawable c;
    public View e;
    public DialogInterface.OnKeyListener m;
    public Object n;
    public DialogInterface.OnClickListener o;
    public boolean q;
    public int r = -1;

    public b(Context context) {
        a = context;
        b = LayoutInflater.from(context);
    }
}
