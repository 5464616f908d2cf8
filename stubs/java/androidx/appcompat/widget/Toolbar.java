/* Stand-in for appcompat's Toolbar: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

import i.J0;

public class Toolbar extends View {
    public J0 K;

    public Toolbar(Context context) {
        super(context);
    }
}
