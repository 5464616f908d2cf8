/*
 * Callback interface declaring result, error, connection, state, cancel, card, message, raw byte,
 * progress, completion, timeout, packet, dongle-info and key-exchange events. Of these, the shown
 * PosTransport calls only onError, when sendRequest gets -1 from the device.
 */
package com.pridalia.finkiosk.modules;

import app.card.CardErrorInfo;
import app.card.CardResponse;

public interface PosCallback {
    void onResult(CardErrorInfo info);

    void onError();

    void onConnected();

    void onDisconnected();

    void onStateChanged(boolean state);

    void onCancelled();

    void onCardEvent(CardResponse response);

    void onMessage(String message);

    void onBytesReceived(byte[] data);

    void onSendData(byte[] message);

    void onResponseData(byte[] data);

    void onTrackData(byte[] response);

    void onProgress(int progress);

    void onComplete();

    void onTimeout();

    void onPacketReceived(byte[] buffer);

    void onDongleInfoReceived(CardResponse info);

    void onKeyExchangeComplete();
}
