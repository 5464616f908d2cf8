/*
 * Ten-second countdown that ticks every 500 ms for a PayActivity. On the first tick with under one
 * second left, it calls onTimeout only if handlerState is 100, then cancels itself.
 */
package app.kiosk.handler;

import android.os.CountDownTimer;

import com.pridalia.finkiosk.PayActivity;

public final class PayCountDownTimer extends CountDownTimer
{
    public final PayActivity activity;

    public PayCountDownTimer(PayActivity paramPayActivity)
    {
        super(10000L, 500L);
        this.activity = paramPayActivity;
    }

    @Override
    public final void onFinish()
    {
        cancel();
    }

    @Override
    public final void onTick(long paramLong)
    {
        // Example: a tick with 600 ms left enters this branch, and cancel stops any further ticks.
        if (1000L > paramLong)
        {
            if (this.activity.handlerState == 100)
                this.activity.onTimeout();
            cancel();
        }
    }
}
