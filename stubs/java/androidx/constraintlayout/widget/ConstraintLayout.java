/* Stand-in for constraintlayout's ConstraintLayout (a plain ViewGroup here): only the members the app's code names, for paths no job reaches. */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
