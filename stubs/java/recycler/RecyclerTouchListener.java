/* Stand-in for recyclerview's RecyclerView.OnItemTouchListener, with the two methods the app implements. */
package recycler;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerTouchListener {
    boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event);

    /**
     * Gets no RecyclerView, unlike androidx.
     */
    void onTouchEvent(MotionEvent event);
}
