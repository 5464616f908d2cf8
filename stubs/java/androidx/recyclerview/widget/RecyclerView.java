/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (androidx is not served here): a vertical
 * list that makes one row per item from its adapter and rebuilds the rows whenever the adapter's
 * observable reports a change. Scrolling comes from the layout around it. Item touch listeners
 * see the touches first; the child helper is what the touch listeners use.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pridalia.finkiosk.modules.ModuleHolder;

import java.util.ArrayList;
import java.util.List;

import app.list.AdapterHolder;
import recycler.BaseViewHolder;
import recycler.ChildCallback;
import recycler.RecyclerTouchListener;

public class RecyclerView extends LinearLayout {
    public final ArrayList<RecyclerTouchListener> mOnItemTouchListeners = new ArrayList<>();
    public final ModuleHolder mChildHelper;
    public final List<BaseViewHolder> mPendingAccessibilityImportanceChange = new ArrayList<>();
    AdapterHolder adapter;
    final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebind();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ChildCallback callback = new ChildCallback();
        callback.recyclerView = this;
        mChildHelper = new ModuleHolder(callback);
    }

    /**
     * Ignores the manager, unlike androidx, which stores it and lays the rows out through it.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    /** The rows are made once the view is attached, so the adapter's data may still be missing here. */
    public void setAdapter(AdapterHolder adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(observer);
        }
        this.adapter = adapter;
        adapter.observable.registerObserver(observer);
        post(this::rebind);
    }

    void rebind() {
        // Drops and recreates every row on each change, unlike androidx, which recycles holders.
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            BaseViewHolder holder = adapter.createViewHolder(this);
            holder.ownerRecyclerView = this;
            holder.position = position;
            holder.itemView.setTag(holder);
            adapter.bindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    public static BaseViewHolder getChildViewHolderInt(View child) {
        return child == null ? null : (BaseViewHolder) child.getTag();
    }

    /** The adapter position of a holder in this list. */
    public int getAdapterPositionInRecyclerView(BaseViewHolder holder) {
        return holder.ownerRecyclerView == this ? holder.position : -1;
    }

    public boolean isComputingLayout() {
        return isInLayout();
    }

    public String exceptionLabel() {
        return " " + super.toString() + ", adapter:" + adapter;
    }

    public static void attachViewToParent(RecyclerView view, View child, int index, ViewGroup.LayoutParams params) {
        view.attachViewToParent(child, index, params);
    }

    public static void detachViewFromParent(RecyclerView view, int index) {
        view.detachViewFromParent(index);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        for (RecyclerTouchListener listener : mOnItemTouchListeners) {
            if (listener.onInterceptTouchEvent(this, event)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /** The rest of a gesture that no row took also goes to the item touch listeners. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes each event to every listener's onInterceptTouchEvent and always claims it, unlike
        // androidx, which sends the rest of a claimed gesture to that one listener's onTouchEvent.
        for (RecyclerTouchListener listener : mOnItemTouchListeners) {
            listener.onInterceptTouchEvent(this, event);
        }
        return true;
    }
}
