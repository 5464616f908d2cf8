/*
 * 30-second countdown that ticks every 500 ms. Once fewer than 1000 ms remain and uiHandler is
 * set, it re-initialises the reader, posts its text as message 34 if alertEnabled is true, and
 * cancels itself. onFinish only cancels.
 */
package com.pridalia.finkiosk.modules;

import android.os.CountDownTimer;
import android.os.Message;

public final class ResponseTimer
extends CountDownTimer {
    public final BluetoothSession controller;
    public final String fallbackMessage;

    public ResponseTimer(BluetoothSession session, String message) {
        super(30000L, 500L);
        this.controller = session;
        this.fallbackMessage = message;
    }

    @Override
    public final void onFinish() {
        String deviceName = this.controller.deviceName;
        this.cancel();
    }

    @Override
    public final void onTick(long millis) {
        if (1000L <= millis || this.controller.uiHandler == null) {
            return;
        }
        this.controller.initDevice();
        String errMsg = this.fallbackMessage;
        // A null or empty message falls back to the text saying the reader or printer is not
        // responding and that power should be checked.
        if (errMsg == null || errMsg.isEmpty()) {
            errMsg = "리더기 또는 프린터기가 응답하지 않습니다. 전원확인 및 기기이상은 없는지 확인 바랍니다.";
        }
        if (this.controller.alertEnabled) {
            Message msg = new Message();
            msg.what = 34;
            msg.obj = errMsg;
            this.controller.uiHandler.sendMessage(msg);
        }
        this.cancel();
    }
}
