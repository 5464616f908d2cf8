package com.pridalia.finkiosk;

import static com.pridalia.finkiosk.Kiosk.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pridalia.finkiosk.modules.USBController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    long requestsOfType(int type) {
        // Index 9 is the type byte that CardReader.answer switches on; the count covers the
        // reader's whole log, including requests sent while the screen was opening.
        return kiosk.reader.requests.stream().filter(frame -> frame[9] == type).count();
    }

    void silentReaderAskedOnce() {
        // A silent reader still logs each request but answers none, so the status request stays
        // unanswered and the app's retry path starts.
        kiosk.reader.silent = true;
        kiosk.reader.plugIn(kiosk.context, true);
        kiosk.settings();
        // Waiting for exactly one status request gives the timer tests a fixed starting point
        // before they advance the clock.
        Kiosk.waitFor("first status request", () -> requestsOfType(USBController.TYPE_STATUS) == 1);
    }

    @Test
    public void connectedReaderShowsOnDashboardAndDevicePage() {
        kiosk.reader.plugIn(kiosk.context, true);
        SetFragmentActivity activity = kiosk.settings();
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        Kiosk.waitFor("dashboard", () -> "연결 (SR0000000001)".equals(text(activity, R.id.dashboard_textview_dongle_status)));
        activity.findViewById(R.id.device_set_btn).performClick();
        assertEquals("USB", text(activity, R.id.DeviceType));
        assertEquals("연결 (SR0000000001)", text(activity, R.id.TextViewConnectionLine));
        assertEquals("1001", text(activity, R.id.TextViewPayload));
        assertEquals("SRK2600001", text(activity, R.id.TextViewTrack2));
        assertEquals("SR0000000001", text(activity, R.id.TextViewCardNumber));
        assertEquals("115200", text(activity, R.id.TextViewStatusDetail));
    }

    @Test
    public void unplugClearsTheReaderAndPluggingInFindsItAgain() {
        UsbDevice device = kiosk.reader.plugIn(kiosk.context, true);
        SetFragmentActivity activity = kiosk.settings();
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        // unplug only removes the device from the shadow USB manager, so the test sends the detach
        // broadcast itself, carrying the same device object.
        kiosk.reader.unplug(kiosk.context);
        kiosk.context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Kiosk.waitForToast("리더기 플러그 끊김");
        assertNull(activity.dongleInfo);
        assertFalse(USBController.getInstance(kiosk.context).isConnected());
        assertEquals("연결없음", text(activity, R.id.dashboard_textview_dongle_status));

        // Clears the first connection's toasts, so the wait below can only be satisfied by the
        // reconnect.
        ShadowToast.reset();
        // plugIn builds a fresh UsbDevice and makes it the active USB reader again, and the attach
        // broadcast carries that new object.
        device = kiosk.reader.plugIn(kiosk.context, true);
        kiosk.context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // idleFor runs the main-looper tasks due within the next five seconds of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        Kiosk.waitFor("dashboard", () -> "연결 (SR0000000001)".equals(text(activity, R.id.dashboard_textview_dongle_status)));
    }

    @Test
    public void unansweredStatusIsAskedAtEachLineSpeedThenAtMostTenTimesMore() {
        silentReaderAskedOnce();
        // 40 rounds of 2 s give 80 s of simulated time, enough for every retry to run out.
        for (int round = 1; round <= 40; round++) {
            Kiosk.pass(Duration.ofSeconds(2));
        }
        // Written as 5 + 10 to match the split in the test name; one reset is expected for each of
        // 11 rounds.
        assertEquals(5 + 10, requestsOfType(USBController.TYPE_STATUS));
        assertEquals(11, requestsOfType(USBController.TYPE_RESET));
    }

    @Test
    public void timersRunOnWithNoScreenToTell() {
        silentReaderAskedOnce();
        // After destroy the static listener is null, as the next line checks, so the timers below
        // have no screen to report to.
        kiosk.screen.pause().stop().destroy();
        assertNull(USBController.mDongleListener);
        USBController.getInstance(kiosk.context).startVerifyTimer();
        USBController.getInstance(kiosk.context).startErrorTimer();
        Kiosk.pass(Duration.ofSeconds(4));
        // The count rises from the 1 seen in silentReaderAskedOnce to 2, so the timers kept
        // sending requests without a listener.
        assertEquals(2, requestsOfType(USBController.TYPE_STATUS));
    }

    @Test
    public void permissionIsAskedAndTheGrantConnects() {
        // false registers the device without permission, so opening settings must leave the app
        // waiting on the permission popup, unconnected.
        UsbDevice device = kiosk.reader.plugIn(kiosk.context, false);
        SetFragmentActivity activity = kiosk.settings();
        assertTrue(USBController.isPermissionPopup);
        assertFalse(USBController.getInstance(kiosk.context).isConnected());
        UsbManager manager = (UsbManager) kiosk.context.getSystemService(Context.USB_SERVICE);
        // The grant is recorded in the shadow manager before the broadcast, so the device can be
        // opened once the app handles the grant.
        manager.grantPermission(device);
        kiosk.context.sendBroadcast(new Intent("com.firstdata.finpay.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        assertFalse(USBController.isPermissionPopup);
        assertEquals("SRK2600001", activity.dongleInfo.track2);
    }

    @Test
    public void framesLongerThanOneReportCrossBothWays() {
        kiosk.connected();
        byte[] block = new byte[100];
        Arrays.fill(block, (byte) 7);
        USBController.getInstance(kiosk.context).sendCommandKeyExchange(block);
        Kiosk.waitForToast("키교환 완료~!!");
        assertArrayEquals(block, kiosk.reader.key);

        byte[] request = kiosk.reader.keyRequest();
        // A key request longer than 29 bytes takes at least two reports on the way back to the
        // app.
        assertTrue(request.length > 29);
        kiosk.reader.send(request);
        Kiosk.waitFor("key download request", () -> kiosk.host.requests.size() == 1);
        assertTrue(kiosk.host.requests.get(0).endsWith("KEYREQSRK26000010000000000000000"));
    }

    @Test
    public void replyFramesAreReadByTheirLayout() {
        USBController controller = USBController.getInstance(kiosk.context);
        RecordingListener listener = new RecordingListener();
        controller.setDongleListener(listener);
        // Byte 10 is the result byte, where CardReader.reply also puts its result; the four bytes
        // given are the detail code.
        byte[] error = USBController.buildFrame(USBController.TYPE_CARD_READ, new byte[]{0, 0x0B, (byte) 0x80, 0x03});
        error[10] = (byte) 0xE0;
        USBController.processDongleData(controller, Arrays.copyOf(error, 4096));
        assertEquals("IC카드 오류 입니다.\n 다른 카드를 이용 해 주시기 바랍니다.", listener.message);

        // A status frame with four zero data bytes, cut or padded to 15 bytes, with byte 14
        // cleared, must be refused as bad data.
        byte[] broken = Arrays.copyOf(USBController.buildFrame(USBController.TYPE_STATUS, new byte[4]), 15);
        broken[14] = 0;
        USBController.processDongleData(controller, Arrays.copyOf(broken, 4096));
        assertEquals("리더기로 부터 잘못된 데이터가 발생 되었습니다. 다시 실행 해 주시기 바랍니다.", listener.message);

        USBController.processDongleData(controller, Arrays.copyOf(kiosk.reader.answer(USBController.buildFrame(USBController.TYPE_STATUS, new byte[0])), 4096));
        assertEquals("SR0000000001", listener.info.cardNumber);
        assertEquals("1001", listener.info.payload);

        USBController.processDongleData(controller, Arrays.copyOf(kiosk.reader.keyRequest(), 4096));
        assertEquals(USBController.TYPE_KEY_REQUEST, listener.packet[9]);
        // After the key request passes through whole, the receive buffer is back at position 0, so
        // nothing is left over for the next frame.
        assertEquals(0, USBController.getReceiveBuffer(controller).position());
    }
}
