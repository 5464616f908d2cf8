/*
 * Watches layout passes of a root view to decide whether a large part of the window is hidden, and
 * copies each change of that state into the held activity's loaded flag.
 */
package app.kiosk.handler;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pridalia.finkiosk.SetFragmentActivity;

public final class KeyboardLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
{
    public boolean keyboardVisible;
    public final View rootView;
    public final ActivityHolder holder;
    public final int thresholdDp;
    public final Rect visibleRect;

    public KeyboardLayoutListener(View paramView, ActivityHolder paramActivityHolder)
    {
        this.rootView = paramView;
        this.holder = paramActivityHolder;
        this.thresholdDp = 148;
        this.visibleRect = new Rect();
    }

    @Override
    public final void onGlobalLayout()
    {
        // The 148 dp threshold is converted to pixels with the current display metrics on every
        // pass.
        int i = (int)TypedValue.applyDimension(1, this.thresholdDp, this.rootView.getResources().getDisplayMetrics());
        this.rootView.getWindowVisibleDisplayFrame(this.visibleRect);
        // Example: root height 1920 px, visible frame 1100 px and threshold 444 px give 820 >=
        // 444, so the result is true.
        boolean visible = this.rootView.getRootView().getHeight() - (this.visibleRect.bottom - this.visibleRect.top) >= i;
        // Only changes are acted on, so repeated passes with the same state do nothing.
        if (visible == this.keyboardVisible)
            return;
        this.keyboardVisible = visible;
        SetFragmentActivity localActivity = this.holder.activity;
        if (visible)
        {
            localActivity.loaded = true;
            return;
        }
        localActivity.loaded = false;
        // When the state goes back to not visible, loaded is cleared and the decor view's system
        // UI flags are set again.
        localActivity.getWindow().getDecorView().setSystemUiVisibility(4870);
    }
}
