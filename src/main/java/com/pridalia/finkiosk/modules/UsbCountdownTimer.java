/*
 * Drives the USB reader's timed phases with Android's CountDownTimer. The mode picked at
 * construction decides the length, the tick interval and what each tick and the finish do. Mode 0
 * polls for the dongle info found during the baud-rate search, and then either confirms the rate
 * or tries the next one. Modes 1, 2 and the rest report the remaining seconds to the shared
 * listener. With under one second left they retry, reset or report an error. All modes read and
 * write static state on USBController as well as fields of the given controller instance.
 */
package com.pridalia.finkiosk.modules;

import android.os.CountDownTimer;

public final class UsbCountdownTimer extends CountDownTimer {
    public final int mode;
    public final USBController controller;

    /**
     * Gives a mode 3 timer of the given length with half-second ticks. Mode 3 falls to the default
     * branches, so it reports progress and errors like any other unnamed mode.
     */
    public UsbCountdownTimer(USBController controllerInstance,long mills) {
        super(mills, 500L);
        mode = 3;
        controller = controllerInstance;
    }

    public UsbCountdownTimer(USBController controllerInstance,int optionNum) {
        // Length and tick follow the option: 1 gives 5000 ms with 500 ms ticks, 2 gives 6000 ms
        // with 500 ms ticks, and any other value, 0 included, gives 3000 ms with 200 ms ticks.
        super((long) ( optionNum == 1 ? 5000L : optionNum == 2 ? 6000 : 3000 ),(optionNum == 1 || optionNum == 2 ) ? 500L : 200L);
        mode = optionNum;
        controller = controllerInstance;
    }

    @Override
    public void onFinish() {
        switch (mode) {
            case 0: {
                if ( USBController.mDongleInfoItem != null ) {
                    // Baudrate 찾기 성공.
                    USBController.resetFindBaudRateRetry(controller);
                    // Resetting the index makes a later search start again from the first entry.
                    controller.baudRateIndex = 0;
                    USBController.assignConnected(controller,true);

                    //기기 정보 Set
                    USBController.mDongleInfoItem.status = controller.mFoundBaudRate;

                } else {
                    // No dongle info arrived within the window, so the baud-rate index moves to
                    // the next entry and the search runs again with it.
                    controller.baudRateIndex += 1;
                    controller.findBaudrate();
                }
            } break;

            case 1: {
                cancel();
            } break;

            case 2: {
                cancel();
            } break;

            default: {
                cancel();
            } break;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        switch (mode) {
            case 0: {
                // A cancelled timer gets no onFinish, so the success steps are run here.
                if (USBController.mDongleInfoItem != null ) {
                    //Baudrate 찾기 성공.
                    cancel();
                    onFinish();
                }
            } break;

            case 1: {
                // Each tick with under one second left runs this branch. A retryVerify of 0, 1 or
                // 2 leads to one more reconnect each time. At 3 the counter goes back to 0, the
                // dongle is reset and onError is sent.
                if ((millisUntilFinished < 1000L) && (USBController.mDongleListener != null)) {
                    if (3 > controller.retryVerify) {
                        controller.retryVerify = (controller.retryVerify + 1);
                        controller.reConnectDevice();
                    } else {
                        controller.retryVerify = 0;
                        controller.sendCommandResetDongle();
                        USBController.mDongleListener.onError();
                    }
                } else if (USBController.mDongleListener != null) {
                    // Remaining time is cut to whole seconds, so 4500 ms reports 4.
                    USBController.mDongleListener.onProgress((int) (millisUntilFinished / 1000L));
                }
            } break;

            case 2: {
                if ((millisUntilFinished < 1000L) && (USBController.mDongleListener != null)) {
                    controller.sendCommandResetDongle();
                    try {
                        // There is a short pause after the reset command before the listener is
                        // told. If the sleep is interrupted, the listener gets the error message
                        // instead of onCancelled.
                        Thread.sleep( 100 );
                        USBController.mDongleListener.onCancelled();
                    } catch (Exception e) {
                        USBController.mDongleListener.onMessage("리더기 정보 요청 중 에러가 발생 하였습니다.");
                    }
                } else if (USBController.mDongleListener != null) {
                    USBController.mDongleListener.onProgress((int) (millisUntilFinished / 1000L));
                }
            } break;

            default: {
                // The default modes, including 3, send onError and stop the timer, so no further
                // ticks arrive after it.
                if (millisUntilFinished < 1000L && (USBController.mDongleListener != null)) {
                    USBController.mDongleListener.onError();
                    cancel();
                } else if (USBController.mDongleListener != null) {
                    USBController.mDongleListener.onProgress((int) (millisUntilFinished / 1000L));
                }
            } break;
        }
    }
}
