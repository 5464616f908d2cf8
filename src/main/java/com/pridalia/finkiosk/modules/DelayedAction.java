/*
 * Deferred step shared by the Bluetooth and USB code. The Bluetooth write path re-reads the static
 * BluetoothConnector.service and its state under the service's lock before each step, then writes
 * through the current ConnectionThread's output stream. The timeout path swaps the static
 * BluetoothSession.pendingTimer for a new TimeoutTimer that holds this action.
 */
package com.pridalia.finkiosk.modules;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import connector.BluetoothConnector;
import stream.ConnectionThread;
import service.BluetoothService;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Behaviour depends on kind. 0 writes payload bytes to the Bluetooth stream, 1 restarts the
 * session timeout for a BluetoothSession payload, and any other value calls findDevice on a
 * UsbStateReceiver payload.
 */
public final class DelayedAction
implements Runnable {
    public final int kind;
    public final Object payload;

    public DelayedAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * The session argument is not kept; only the command bytes are stored, and they run as kind 0.
     */
    public DelayedAction(BluetoothSession session, byte[] command) {
        this.kind = 0;
        this.payload = command;
    }

    @Override
    public final void run() {
         switch (this.kind) {
            case 0: {
                // Write the command to the connected Bluetooth stream
                byte[] command = (byte[])this.payload;
                int remaining = command.length;
                BluetoothService session = BluetoothConnector.service;
                if (session != null) {
                    int state;
                    synchronized (session) {
                        state = session.state;
                    }
                    if (state == 3) {
                        Context toastContext;
                        String toastText;
                        if (remaining < 0) {
                            toastContext = BluetoothConnector.context;
                            toastText = "send length error";
                        } else {
                            // Copies the command, so the bytes written and passed on below do not
                            // depend on the caller's array.
                            byte[] payloadBytes = new byte[remaining];
                            for (int i = 0; i < remaining; i++) {
                                payloadBytes[i] = command[i];
                            }
                            // service is static and may be replaced between reads, so each
                            // check takes a fresh reference and re-reads state. A service cleared
                            // meanwhile (a disconnect) counts as not connected.
                            BluetoothService current = BluetoothConnector.service;
                            int currentState = 0;
                            if (current != null) {
                                synchronized (current) {
                                    currentState = current.state;
                                }
                            }
                            if (currentState == 3) {
                                // A zero-length command passes every check, but nothing is written
                                // and nothing is shown.
                                if (remaining > 0) {
                                    BluetoothService writer = BluetoothConnector.service;
                                    if (writer == null) {
                                        return;
                                    }
                                    ConnectionThread connectionThread;
                                    synchronized (writer) {
                                        if (writer.state != 3) {
                                            return;
                                        }
                                        // The thread is taken under the same lock that confirmed
                                        // state 3, so at that moment it belongs to a connected
                                        // service.
                                        connectionThread = writer.connectionThread;
                                    }
                                    try {
                                        new String(payloadBytes);
                                        ((OutputStream) connectionThread.outputStream).write(payloadBytes);
                                        // After a successful write, the same bytes go to the
                                        // session's handler as message 3, with -1 for both int
                                        // arguments.
                                        connectionThread.session.handler.obtainMessage(3, -1, -1, payloadBytes).sendToTarget();
                                        return;
                                    } catch (IOException e) {
                                        Log.e("b", "Exception during write", e);
                                        return;
                                    }
                                }
                                return;
                            }
                            toastContext = BluetoothConnector.context;
                            toastText = "You are not connected to a device";
                        }
                        // The toast is reached only when the first state read was 3 and a later
                        // read was not. A missing or unconnected service at the start returns
                        // silently.
                        Toast.makeText(toastContext, toastText, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                BluetoothSession session = (BluetoothSession)this.payload;
                // cancelTimer clears pendingTimer, so the null check always passes here and each
                // call replaces the running countdown.
                BluetoothSession.cancelTimer();
                if (BluetoothSession.pendingTimer == null) {
                    (BluetoothSession.pendingTimer = new TimeoutTimer(this)).start();
                    // Resetting after start works because the new timer's ticks come later through
                    // its handler, not from inside start.
                    session.remainingMillis = 0L;
                }
                return;
            }
            default: {
                // Any kind other than 0 or 1 expects a UsbStateReceiver payload and asks its
                // controller to search for a device again.
                UsbStateReceiver plugReceiver = (UsbStateReceiver)this.payload;
                plugReceiver.controller.findDevice();
                return;
            }
        }
    }
}
