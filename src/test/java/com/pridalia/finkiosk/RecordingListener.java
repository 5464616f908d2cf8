/*
 * Listener for the USB controller's callbacks that ignores most of them. It stores the latest
 * value of a few in package-private fields, which tests read after driving the controller.
 */
package com.pridalia.finkiosk;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import com.pridalia.finkiosk.modules.PosCallback;

/** Keeps what the USB controller last handed to its listener. */
class RecordingListener implements PosCallback {
    String message;
    CardResponse info;
    byte[] packet;
    byte[] track;
    /**
     * Boxed so that null shows onStateChanged was never called.
     */
    Boolean state;
    /**
     * Set and never cleared, so it only shows that some key exchange completed.
     */
    boolean keyExchanged;

    public void onResult(CardErrorInfo info) {}
    public void onError() {}
    public void onConnected() {}
    public void onDisconnected() {}
    public void onStateChanged(boolean state) { this.state = state; }
    public void onCancelled() {}
    public void onCardEvent(CardResponse response) {}
    public void onMessage(String message) { this.message = message; }
    public void onBytesReceived(byte[] data) {}
    public void onSendData(byte[] message) {}
    public void onResponseData(byte[] data) {}
    public void onTrackData(byte[] response) { track = response; }
    public void onProgress(int progress) {}
    public void onComplete() {}
    public void onTimeout() {}
    public void onPacketReceived(byte[] buffer) { packet = buffer; }
    public void onDongleInfoReceived(CardResponse info) { this.info = info; }
    public void onKeyExchangeComplete() { keyExchanged = true; }
}
