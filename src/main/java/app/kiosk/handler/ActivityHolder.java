/*
 * Holds one SetFragmentActivity reference so the layout listener can set flags and window options
 * on that activity.
 */
package app.kiosk.handler;

import com.pridalia.finkiosk.SetFragmentActivity;

public final class ActivityHolder
{
    public final SetFragmentActivity activity;

    public ActivityHolder(SetFragmentActivity paramSetFragmentActivity)
    {
        this.activity = paramSetFragmentActivity;
    }
}
