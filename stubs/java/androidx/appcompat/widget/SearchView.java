/* Stand-in for appcompat's SearchView: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    public CharSequence W;
    public EditText q;
    public boolean V;
    public boolean O;
    public View v;
    public View x;

    public SearchView(Context context) {
        super(context);
    }

    public void u(boolean enabled) {
        v.setEnabled(enabled);
    }

    public void q() {
    }

    public void t() {
    }
}
