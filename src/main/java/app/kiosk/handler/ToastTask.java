/*
 * Runnable with three uses chosen by the action code. Codes 0 and 1 show a toast on a PayActivity
 * or a SetFragmentActivity, first cancelling the toast that activity already holds so only the
 * newest one is visible. Code 2 applies a typeface and style to a text view.
 */
package app.kiosk.handler;

import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pridalia.finkiosk.PayActivity;
import com.pridalia.finkiosk.SetFragmentActivity;

public final class ToastTask implements Runnable
{
    public final int action;
    public final Object payload;
    public final Object target;
    public final int value;

    /**
     * Used for the toast codes: target is the activity, payload the text, value the toast duration
     * and the last argument the code. The activity must match the code, 0 for PayActivity and 1
     * for SetFragmentActivity, or the cast in run fails.
     */
    public ToastTask(FragmentActivity paramFragment, String paramString, int paramInt1, int paramInt2)
    {
        this.action = paramInt2;
        this.target = paramFragment;
        this.payload = paramString;
        this.value = paramInt1;
    }

    /**
     * Always code 2. The fields swap roles here: payload holds the text view, target the typeface
     * and value the style.
     */
    public ToastTask(TextView paramTextView, Typeface paramTypeface, int paramInt)
    {
        this.action = 2;
        this.payload = paramTextView;
        this.target = paramTypeface;
        this.value = paramInt;
    }

    @Override
    public final void run()
    {
        switch (this.action)
        {
            case 0:
            {
                PayActivity localPayActivity = (PayActivity)this.target;
                Toast localToast = localPayActivity.toast;
                if (localToast != null)
                    localToast.cancel();
                localPayActivity.toast = Toast.makeText(localPayActivity.activity, (String)this.payload, this.value);
                // The new toast is kept in the activity's field so the next call can cancel it. It
                // is placed with gravity 17 and no offset.
                localPayActivity.toast.setGravity(17, 0, 0);
                localPayActivity.toast.show();
                return;
            }
            case 1:
            {
                SetFragmentActivity localSetFragmentActivity = (SetFragmentActivity)this.target;
                Toast localToast = localSetFragmentActivity.toast;
                if (localToast != null)
                    localToast.cancel();
                localSetFragmentActivity.toast = Toast.makeText(localSetFragmentActivity.activityRef, (String)this.payload, this.value);
                localSetFragmentActivity.toast.setGravity(17, 0, 0);
                localSetFragmentActivity.toast.show();
                return;
            }
            default:
                ((TextView)this.payload).setTypeface((Typeface)this.target, this.value);
                return;
        }
    }
}
