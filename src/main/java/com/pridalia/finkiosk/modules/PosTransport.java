/*
 * Sends string requests over the native iPos SendRequestByte call to an address and port held on a
 * single lazily created instance. sendRequest and sendRequestWithData first reload the address
 * from saved preferences. They then save the stored pay number under the net-cancel key and
 * advance it, before anything is sent. sendRawRequest skips both steps and uses whatever address
 * is currently set. Every send wipes its send buffer afterwards and returns the full receive
 * buffer when the result is 0.
 */
package com.pridalia.finkiosk.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridalia.finkiosk.SetFragmentActivity;

import app.utils.ByteUtils;
import app.utils.ContentHolder;
import app.utils.HexTextUtils;

import fdk.jni.iPos;

public final class PosTransport {

    /**
     * Created by the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    public static PosTransport instance;
    public Context context;
    public String ipAddress;
    public int port;
    public iPos posDevice;
    /**
     * May be null. Of the methods shown, only sendRequest calls it.
     */
    public PosCallback listener;

    public static PosTransport getInstance(Context context) {
        // The address and port set here stay in use until loadServerAddress runs, which is what
        // sendRawRequest relies on.
        if (instance == null) {
            PosTransport transport = new PosTransport();
            transport.ipAddress = "203.0.113.10";
            transport.port = 13076;
            transport.context = context;
            transport.posDevice = new iPos();
            instance = transport;
        }
        return instance;
    }

    /**
     * The saved type defaults to "REAL". "TEST" and "REAL" each select a fixed address and port
     * pair. Any other value reads the saved address and port, which default to an empty string and
     * 0.
     */
    public final void loadServerAddress(Context context) {
        String preference = ((SharedPreferences) ContentHolder.getInstance(context).target).getString("SAVED_IP_TYPE", "REAL");
        int width = SetFragmentActivity.screenWidth;
        if ("TEST".equals(preference)) {
            ipAddress = "203.0.113.10";
            port = 13076;
        } else if ("REAL".equals(preference)) {
            ipAddress = "203.0.113.20";
            port = 23076;
        } else {
            ipAddress = ((SharedPreferences) ContentHolder.getInstance(context).target).getString("SAVED_IP_ADDRESS", "");
            port = ((SharedPreferences) ContentHolder.getInstance(context).target).getInt("SAVED_ADDRESS_PORT", 0);
        }
    }

    /**
     * Reloads the address, stores the current pay number as the net-cancel number and advances it
     * before sending. Returns the receive buffer on 0, and null otherwise, after calling onError on
     * -1, so callers take a failed exchange as no reply.
     */
    public final byte[] sendRequest(String request) {
        Context context = this.context;
        loadServerAddress(context);
        byte[] sendBuffer = new byte[AppConstants.POS.BUFFER_SIZE];
        byte[] receiveBuffer = new byte[AppConstants.POS.BUFFER_SIZE];
        ContentHolder holder = ContentHolder.getInstance(context);
        int payNumber = ((SharedPreferences) holder.target).getInt("UNIQUE_PAY_NUMBER", 1);
        SharedPreferences.Editor editor = ((SharedPreferences) holder.target).edit();
        // commit writes synchronously, so the net-cancel number is stored before the request goes
        // out.
        editor.putInt("UNIQUE_PAY_NUMBER_NETCANCEL", payNumber);
        editor.commit();
        ContentHolder nextHolder = ContentHolder.getInstance(context);
        int currentNumber = ((SharedPreferences) nextHolder.target).getInt("UNIQUE_PAY_NUMBER", 1);
        // the pay number starts over at 1 after 999999
        int nextNumber = (currentNumber > 999999 ? 0 : currentNumber) + 1;
        // Traced: 41 becomes 42, 999999 becomes 1000000, and only a stored value above 999999
        // becomes 1.
        SharedPreferences.Editor nextEditor = ((SharedPreferences) nextHolder.target).edit();
        nextEditor.putInt("UNIQUE_PAY_NUMBER", nextNumber);
        nextEditor.commit();
        // The send length passed on is the count StringToByteArray returns, not the buffer size.
        int sendLength = posDevice.StringToByteArray(request, sendBuffer, sendBuffer.length);
        int result = posDevice.SendRequestByte(sendBuffer, sendLength, receiveBuffer, receiveBuffer.length, ipAddress, port);
        // The request bytes are wiped whatever the result, before it is checked.
        ByteUtils.wipe(sendBuffer);
        // The whole 4096-byte receive buffer is returned, so callers must find where the reply
        // ends. A -1 result notifies the listener first, and every non-zero result returns null.
        if (result == 0) {
            ByteUtils.bytesToHex(receiveBuffer);
            return receiveBuffer;
        } else if (result == -1) {
            PosCallback listener = this.listener;
            if (listener != null) {
                listener.onError();
            }
            return null;
        }
        return null;
    }

    public final byte[] sendRequestWithData(String header, String hexData) {
        Context context = this.context;
        loadServerAddress(context);
        // The first 36 characters of hexData are sent as text after the header, and the rest is
        // decoded from hex. hexData must therefore hold at least 36 characters, or substring
        // throws StringIndexOutOfBoundsException.
        header = header + hexData.substring(0, 36);
        byte[] sendBuffer = new byte[AppConstants.POS.BUFFER_SIZE];
        byte[] dataBuffer = new byte[AppConstants.POS.DATA_SIZE];
        byte[] receiveBuffer = new byte[AppConstants.POS.BUFFER_SIZE];
        ContentHolder holder = ContentHolder.getInstance(context);
        int payNumber = ((SharedPreferences) holder.target).getInt("UNIQUE_PAY_NUMBER", 1);
        SharedPreferences.Editor editor = ((SharedPreferences) holder.target).edit();
        editor.putInt("UNIQUE_PAY_NUMBER_NETCANCEL", payNumber);
        editor.commit();
        ContentHolder nextHolder = ContentHolder.getInstance(context);
        int currentNumber = ((SharedPreferences) nextHolder.target).getInt("UNIQUE_PAY_NUMBER", 1);
        // the pay number starts over at 1 after 999999
        int nextNumber = (currentNumber > 999999 ? 0 : currentNumber) + 1;
        SharedPreferences.Editor nextEditor = ((SharedPreferences) nextHolder.target).edit();
        nextEditor.putInt("UNIQUE_PAY_NUMBER", nextNumber);
        nextEditor.commit();
        iPos pos = this.posDevice;
        int headerLength = pos.StringToByteArray(header, sendBuffer, sendBuffer.length);
        int dataLength = pos.HexStringToByteArray(hexData.substring(36), dataBuffer, dataBuffer.length);
        // The decoded bytes go directly after the header bytes, and the total length counts both
        // parts.
        System.arraycopy(dataBuffer, 0, sendBuffer, headerLength, dataLength);
        int totalLength = headerLength + dataLength;
        // The carriage return ends the request and is sent with it.
        sendBuffer[totalLength++] = AppConstants.ASCII_CARRIAGE_RETURN;
        HexTextUtils.readCString(sendBuffer);
        int result = this.posDevice.SendRequestByte(sendBuffer, totalLength, receiveBuffer, receiveBuffer.length, ipAddress, port);
        ByteUtils.wipe(sendBuffer);
        // Here -1 yields a one-byte array rather than null, and the listener is not called.
        // Callers can therefore tell a -1 failure apart from other results, which return null.
        if (result == 0) {
            ByteUtils.bytesToHex(receiveBuffer);
            return receiveBuffer;
        } else if (result == -1)
            return new byte[1];
        else
            return null;
    }

    /**
     * Neither reloads the address nor touches the pay numbers, so it sends to the current
     * ipAddress and port. A -1 result returns a one-byte array, and any other non-zero result
     * returns null.
     */
    public final byte[] sendRawRequest(String request) {
        byte[] sendBuffer = new byte[AppConstants.POS.BUFFER_SIZE];
        byte[] receiveBuffer = new byte[AppConstants.POS.BUFFER_SIZE];
        int sendLength = posDevice.StringToByteArray(request, sendBuffer, sendBuffer.length);
        int result = posDevice.SendRequestByte(sendBuffer, sendLength, receiveBuffer, receiveBuffer.length, ipAddress, port);
        ByteUtils.wipe(sendBuffer);
        if (result == 0) {
            ByteUtils.bytesToHex(receiveBuffer);
            return receiveBuffer;
        } else if (result == -1) {
            return new byte[1];
        } else
            return null;
    }

    private static class AppConstants {
        static final int ASCII_CARRIAGE_RETURN = 13;

        private static class POS {
            /**
             * Both send and receive buffers use this size, and the decoded data in
             * sendRequestWithData is limited to DATA_SIZE bytes.
             */
            static final int BUFFER_SIZE = 4096;
            static final int DATA_SIZE = 2000;
        }
    }
}
