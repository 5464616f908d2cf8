/*
 * Countdown with two modes set by the constructor. Kind 0 is the 5-second session timeout started
 * by DelayedAction: it ticks each second and stores the time left in the session. Near the end it
 * re-initialises the reader and posts message 41 one second later. Kind 1 runs for 60 seconds at
 * 500 ms ticks; near the end it re-initialises and posts message 45 with TIME_OUT.
 */
package com.pridalia.finkiosk.modules;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

public final class TimeoutTimer
extends CountDownTimer {
    public final int kind;
    public final Object payload;

    /**
     * The action's payload must be the BluetoothSession, since both callbacks reach the session
     * through it.
     */
    public TimeoutTimer(DelayedAction action) {
        super(5000L, 1000L);
        this.kind = 0;
        this.payload = action;
    }

    public TimeoutTimer(BluetoothSession session) {
        super(60000L, 500L);
        this.kind = 1;
        this.payload = session;
    }

    @Override
    public final void onFinish() {
        switch (this.kind) {
            case 0: {
                BluetoothSession owner = (BluetoothSession)((DelayedAction)this.payload).payload;
                // Covers a run in which no tick fell below 1000 ms. A last recorded value such as
                // 1004 is above the threshold, so the same re-init and delayed message 41 happen
                // here.
                if (1000L < owner.remainingMillis) {
                    owner.initDevice();
                    Message msg = new Message();
                    msg.what = 41;
                    owner.uiHandler.sendMessageDelayed(msg, 1000L);
                    this.cancel();
                }
                break;
            }
            default: {
                String deviceName = ((BluetoothSession)this.payload).deviceName;
                this.cancel();
                break;
            }
        }
    }

    @Override
    public final void onTick(long millis) {
        switch (this.kind) {
            case 0: {
                BluetoothSession owner = (BluetoothSession)((DelayedAction)this.payload).payload;
                Handler handler = owner.uiHandler;
                owner.remainingMillis = millis;
                // A tick with 1000 ms or more left only records the time. The first tick below
                // 1000 fires the re-init once and cancels the timer, so onFinish does not repeat
                // it.
                if (1000L <= millis || handler == null) {
                    return;
                }
                owner.initDevice();
                Message msg = new Message();
                msg.what = 41;
                owner.uiHandler.sendMessageDelayed(msg, 1000L);
                this.cancel();
                break;
            }
            default: {
                BluetoothSession owner = (BluetoothSession)this.payload;
                String deviceName = owner.deviceName;
                if (1000L <= millis || owner.uiHandler == null) {
                    return;
                }
                owner.initDevice();
                Message msg = new Message();
                msg.what = 45;
                msg.obj = "TIME_OUT";
                owner.uiHandler.sendMessage(msg);
                this.cancel();
                break;
            }
        }
    }
}
