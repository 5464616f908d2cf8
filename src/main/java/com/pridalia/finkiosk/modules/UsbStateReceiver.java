/*
 * Reacts to USB attach and detach broadcasts for the reader and shows the action as a toast each
 * time. On attach it resets the baud-rate search, notifies the listener, marks the controller
 * plugged and schedules a follow-up action five seconds later on the main thread. On detach it
 * clears the connection flags, device, read loop, dongle info, card event and receive buffer. It
 * then reports the disconnect to the listener, or shows a toast if no listener is set.
 */
package com.pridalia.finkiosk.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class UsbStateReceiver extends BroadcastReceiver {
    public final USBController controller;

    public UsbStateReceiver(USBController controllerInstance) {
        controller = controllerInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent ends handling before anything is shown or changed.
        if ((context == null) || (intent == null)) {
            return;
        }

        Toast.makeText(context, intent.getAction(), Toast.LENGTH_SHORT).show();
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {

            //장치 연결 성공
            controller.baudRateIndex = 0;

            if (USBController.mDongleListener != null) {
                USBController.mDongleListener.onConnected();
            } else {
                Toast.makeText(USBController.getContext(controller), "USB 기기 연결, 통신 연결 중", Toast.LENGTH_SHORT).show();
            }

            USBController.assignPluged(controller,true);

            Handler handler = new Handler(Looper.getMainLooper());
            // The delayed action runs on the main looper, whichever thread delivered the
            // broadcast.
            handler.postDelayed(new DelayedAction(2,this), 5000);

        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED) || intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
            //장치 연결 제거됨.
            USBController.assignPluged(controller,false);
            USBController.assignConnected(controller,false);

            USBController.clearUsbDevice();
            USBController.stopReadLoop(controller);

            USBController.isPermissionPopup = false;


            if (USBController.mDongleInfoItem != null) {
                USBController.mDongleInfoItem.clear();
            }
            USBController.mDongleInfoItem = null;
            USBController.mDongleCardEventItem = null;

            UsbDevice tempUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The reading thread and interface are released only when the broadcast carries a
            // device.
            if (tempUsbDevice != null) {
                controller.stopReadingThread();
                controller.releaseInterface();
            }


            controller.receiveBufferClear();
                /*
                 * 장치 연결이 해제되면
                 * 콜백 리스너 onDisconnected를 호출해 주어야 한다.
                 */

            if (USBController.mDongleListener != null) {
                USBController.mDongleListener.onDisconnected();
                // Returning here means the toast is shown only when no listener is set.
                return;
            }
            Toast.makeText(USBController.getContext(controller), "USB 기기 연결 해제 됨", Toast.LENGTH_SHORT).show();
        }
    }
}
