/*
 * Handles the answer to a USB permission request. On a grant that carries a device it looks for
 * the device again; otherwise it marks the controller disconnected, and on a denial it also tells
 * the listener why. Either way the receiver unregisters itself from the controller's context and
 * clears the stored reference, so each registration serves one answer. The permission-popup flag
 * is then reset.
 */
package com.pridalia.finkiosk.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final USBController controller;

    public UsbPermissionReceiver(USBController controllerInstance) {
        controller = controllerInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String ACTION_USB_PERMISSION = "com.firstdata.finpay.USB_PERMISSION";
        if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
            synchronized (this) {
                // The device is read before the grant is checked, because a grant without a device
                // is treated as no connection.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null) {
                        try {
                            // Waits one second before findDevice. An interrupted sleep is ignored
                            // and the search still runs.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        controller.findDevice();
                    } else {
                        USBController.assignConnected(controller,false);
                    }

                    // 1. 기기 인식 '허용' 선택 한 경우 BroadCast Receiver 제거
                    USBController.getContext(controller).unregisterReceiver(this);
                    USBController.clearUsbPermissionReceiver();

                } else {
                    // 2. 기기 인식 '거부' 선택 한 경우 BroadCast Receiver 제거
                    USBController.assignConnected(controller,false);
                    if (USBController.mDongleListener != null) {
                        USBController.mDongleListener.onMessage("USB 권한을 승인하지 않아 USB 기기와 통신이 불가능 합니다. USB 기기 Plug를 다시 꽂아 USB 권한을 승인 해 주시기 바랍니다.");
                    }

                    USBController.getContext(controller).unregisterReceiver(this);
                    USBController.clearUsbPermissionReceiver();
                }

                // Cleared after either outcome, inside the lock.
                USBController.isPermissionPopup = false;
            }
        }
    }
}
