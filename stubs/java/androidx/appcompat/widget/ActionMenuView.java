/* Stand-in for appcompat's ActionMenuView: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import widget.UsbHandler;

public class ActionMenuView extends LinearLayout {
    public UsbHandler mOnMenuItemClickListener;

    public ActionMenuView(Context context) {
        super(context);
    }
}
