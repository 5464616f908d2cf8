/*
 * Runnable that carries two objects and an action code and performs one small UI or lifecycle step
 * with them. Code 0 shows the loading overlay with optional text on a SetFragmentActivity. Code 1
 * removes a pending fragment operation from a list and restores its view state, and codes 2 to 4
 * support activity recreation. Codes 5 and 6 deliver a retrieved font to a callback, and any other
 * code passes second to a Consumer. Which field holds which object depends on the constructor
 * used.
 */
package app.kiosk.handler;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityRecreator;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DefaultSpecialEffectsController;
import androidx.fragment.app.SpecialEffectsController;

import app.utils.ByteUtils;
import app.utils.ContentHolder;
import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;


import java.lang.reflect.Method;
import java.util.ArrayList;

public final class UiTask implements Runnable
{
    public final int action;
    public final Object first;
    public final Object second;

    /**
     * Stores its arguments in reverse: the first argument becomes second and the second becomes
     * first.
     */
    public UiTask(Object paramObject1, Object paramObject2, int paramInt)
    {
        this.action = paramInt;
        this.second = paramObject1;
        this.first = paramObject2;
    }

    /**
     * Stores its arguments in order. The boolean is ignored and only selects this overload.
     */
    public UiTask(Object paramObject1, Object paramObject2, int paramInt, boolean paramBoolean)
    {
        this.action = paramInt;
        this.first = paramObject1;
        this.second = paramObject2;
    }

    /**
     * The controller is not stored. The list goes to first and the operation to second, with code
     * 1.
     */
    public UiTask(DefaultSpecialEffectsController controller, ArrayList paramArrayList, SpecialEffectsController.Operation operation)
    {
        this.action = 1;
        this.first = paramArrayList;
        this.second = operation;
    }

    @Override
    public final void run()
    {
        switch (this.action)
        {
        case 0:
        {
            SetFragmentActivity localSetFragmentActivity = (SetFragmentActivity)this.second;
            ((RelativeLayout)localSetFragmentActivity.findViewById(R.id.loading_layout)).setVisibility(View.VISIBLE);
            String localText = (String)this.first;
            // Text that ByteUtils.isEmpty accepts as non-empty is shown on the loading label.
            // Otherwise the label is hidden, and the overlay is shown either way.
            if (!ByteUtils.isEmpty(localText))
            {
                ((TextView)localSetFragmentActivity.findViewById(R.id.loading_text)).setVisibility(View.VISIBLE);
                ((TextView)localSetFragmentActivity.findViewById(R.id.loading_text)).setText(localText);
                return;
            }
            ((TextView)localSetFragmentActivity.findViewById(R.id.loading_text)).setVisibility(View.GONE);
            return;
        }
        case 1:
        {
            ArrayList localArrayList = (ArrayList)this.first;
            SpecialEffectsController.Operation operation = (SpecialEffectsController.Operation)this.second;
            // The operation is handled once: it is removed from the list before its fragment view
            // is restored to the final state, so a second run finds it absent.
            if (localArrayList.contains(operation))
            {
                localArrayList.remove(operation);
                FieldFormatter.restoreState(operation.mFragment.mView, operation.mFinalState);
            }
            return;
        }
        case 2:
            ((ActivityRecreator.LifecycleCheckCallbacks)this.first).currentlyRecreatingToken = this.second;
            return;
        case 3:
            ((Application)this.first).unregisterActivityLifecycleCallbacks((ActivityRecreator.LifecycleCheckCallbacks)this.second);
            return;
        case 4:
            try
            {
                Method localMethod = ActivityRecreator.performStopActivity3ParamsMethod;
                Object localObject1 = this.second;
                Object localObject2 = this.first;
                // The three-parameter stop method is preferred and the two-parameter one is used
                // only when it is null. Both are invoked on first with second and false.
                if (localMethod != null)
                {
                    localMethod.invoke(localObject2, localObject1, Boolean.FALSE, "AppCompat recreation");
                    return;
                }
                ActivityRecreator.performStopActivity2ParamsMethod.invoke(localObject2, localObject1, Boolean.FALSE);
            }
            catch (RuntimeException localRuntimeException)
            {
                // 정지 실패로 인한 예외만 다시 던집니다
                if ((localRuntimeException.getClass() == RuntimeException.class) && (localRuntimeException.getMessage() != null) && (localRuntimeException.getMessage().startsWith("Unable to stop")))
                    throw localRuntimeException;
            }
            catch (Throwable localThrowable)
            {
                // Any other failure of the reflective call is logged and not rethrown.
                Log.e("ActivityRecreator", "Exception while invoking performStopActivity", localThrowable);
            }
            return;
        case 5:
            ((ResourcesCompat.FontCallback)this.second).onFontRetrieved((Typeface)this.first);
            return;
        case 6:
        {
            ContentHolder localContentHolder = (ContentHolder)this.first;
            Typeface localTypeface = (Typeface)this.second;
            // Code 6 reads the callback from the holder's target and skips delivery when it is
            // null, unlike code 5, which calls its callback directly.
            ResourcesCompat.FontCallback localFontCallback = (ResourcesCompat.FontCallback)localContentHolder.target;
            if (localFontCallback != null)
                localFontCallback.onFontRetrieved(localTypeface);
            return;
        }
        default:
            ((Consumer)this.first).accept(this.second);
            return;
        }
    }
}
