/*
 * Has two behaviours, fixed for the object's whole life by the constructor used. In one it turns
 * numeric commands into start and cancel calls on the controller's error, info and verify timers.
 * In the other it appends received byte chunks to the controller's receive buffer and hands the
 * buffer on once the last packet of a message is in.
 */
package com.pridalia.finkiosk.modules;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class UsbMessageHandler extends Handler {

    public final int mode;
    public final USBController controller;

    /**
     * Command mode, bound to the given looper, so messages are handled on that looper's thread.
     */
    public UsbMessageHandler(USBController controllerInstance,Looper looper) {
        super(looper);
        mode = 0;
        controller = controllerInstance;
    }

    public UsbMessageHandler(USBController controllerInstance) {
        mode = 1;
        controller = controllerInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (mode) {
            case 0: {
                switch (msg.what) {
                    // Codes come in pairs: x00 starts a timer and x01 cancels the same one. Any
                    // other code is ignored.
                    case 100:
                        controller.showErrorTimerMsg = true;
                        controller.startErrorTimer();
                        break;

                    case 101:
                        controller.showErrorTimerMsg = false;
                        controller.cancelErrorTimer();
                        break;

                    case 200:
                        controller.startInfoTimer();
                        break;

                    case 201:
                        controller.cancelInfoTimer();
                        break;

                    case 300:
                        controller.startVerifyTimer();
                        break;

                    case 301:
                        controller.cancelVerifyTimer();
                        break;

                    default:
                        break;
                }
            } break;

            default: {
                byte[] received = (byte[]) msg.obj;
                // A null chunk, or one larger than the space left in the buffer, is dropped and
                // the buffer stays unchanged.
                if (received == null || received.length > USBController.getReceiveBuffer(controller).remaining()) {
                    break;
                }
                USBController.getReceiveBuffer(controller).put(received);
                // Processing runs only on the last packet, when the count equals the current index
                // plus one; for example, count 3 with index 2.
                if (USBController.getReceivePacketCnt(controller) == USBController.getReceiveIndex(controller) + 1) {
                    USBController.processDongleData(controller, USBController.getReceiveBuffer(controller).array());
                }
            } break;
        }
    }
}
