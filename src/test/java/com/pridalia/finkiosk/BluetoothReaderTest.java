package com.pridalia.finkiosk;

import static com.pridalia.finkiosk.Kiosk.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalia.finkiosk.modules.BluetoothSession;
import com.pridalia.finkiosk.modules.ReaderMessageHandler;
import com.pridalia.finkiosk.modules.USBController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.card.CardErrorInfo;
import app.card.CardResponse;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    BluetoothDevice device;

    /** The device page set to Bluetooth, scanning, with the reader found. */
    SetFragmentActivity scanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = kiosk.reader.bluetoothDevice(adapter, "00:11:22:33:44:55");
        SetFragmentActivity activity = kiosk.settings();
        activity.findViewById(R.id.device_set_btn).performClick();
        activity.findViewById(R.id.DeviceType).performClick();
        assertEquals("BLUETOOTH", text(activity, R.id.DeviceType));
        kiosk.screen.pause().resume();
        activity.onRequestPermissionsResult(10001, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        assertTrue(adapter.isDiscovering());
        kiosk.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Kiosk.waitFor("device list", () -> activity.deviceSetFragment.helper != null && activity.deviceSetFragment.helper.isShowing());
        return activity;
    }

    SetFragmentActivity connected() throws Exception {
        SetFragmentActivity activity = scanning();
        kiosk.reader.serve(device);
        RecyclerView list = (RecyclerView) activity.deviceSetFragment.deviceList.recyclerView;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Kiosk.waitForToast("리더기 연결 완료");
        return activity;
    }

    @Test
    public void scanListsTheReadersFoundAndStopsOnRequest() {
        SetFragmentActivity activity = scanning();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) activity.deviceSetFragment.helper;
        assertEquals("스캔된 블루투스 리더기", dialog.mAlert.mTitleView.getText().toString());
        ViewGroup rows = activity.deviceSetFragment.deviceList.recyclerView;
        Kiosk.waitFor("one row", () -> rows.getChildCount() == 1);
        assertEquals("SR-E10B", ((TextView) rows.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        dialog.mAlert.mButtonNegative.performClick();
        Kiosk.waitFor("dialog closed", () -> !dialog.isShowing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void declinedPairingIsNotAskedAgain() {
        scanning();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("SR-E20");
        shadowOf(other).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(other).setCreatedBond(true);
        kiosk.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        kiosk.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        Kiosk.pass(Duration.ZERO);
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
    }

    @Test
    public void tappingAPairedReaderConnectsAndShowsIt() throws Exception {
        kiosk.prefs().edit().putString("saved_pin_completed", "SR-E10B,Completed").commit();
        SetFragmentActivity activity = connected();
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        Kiosk.waitFor("device page", () -> "연결 (SR0000000001)".equals(text(activity, R.id.TextViewConnectionLine)));
        assertEquals("SRK2600001", text(activity, R.id.TextViewTrack2));
        assertEquals("1001", kiosk.prefs().getString("saved_reader_version", ""));
        activity.findViewById(R.id.dash_board_btn).performClick();
        assertEquals("연결 (SR0000000001)", text(activity, R.id.dashboard_textview_dongle_status));
        activity.findViewById(R.id.device_set_btn).performClick();
        assertEquals("BLUETOOTH", text(activity, R.id.DeviceType));
        assertEquals("연결 (SR0000000001)", text(activity, R.id.TextViewConnectionLine));
        assertEquals("SR-E10B", kiosk.prefs().getString("BLUETOOTH_NAME", ""));
    }

    void enterPin(SetFragmentActivity activity, String pin) {
        Kiosk.waitFor("PIN dialog", () -> activity.eventHandler != null && activity.eventHandler.isShowing());
        activity.inputField.setText(pin);
        ((androidx.appcompat.app.AlertDialog) activity.eventHandler).mAlert.mButtonPositive.performClick();
        Kiosk.pass(Duration.ZERO);
    }

    @Test
    public void pinIsAskedSentHashedAndSaved() throws Exception {
        SetFragmentActivity activity = connected();
        enterPin(activity, "1234");
        Kiosk.waitForToast("핀 입력에 성공 하였습니다. 기기 정보를 요청 합니다.");
        assertEquals("SR-E10B,Completed", kiosk.prefs().getString("saved_pin_completed", ""));
        assertEquals("SRK2600001", kiosk.prefs().getString("saved_device_serial", ""));
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        Kiosk.waitFor("status asked again", () -> kiosk.reader.requests.stream().filter(frame -> frame[9] == USBController.TYPE_STATUS).count() == 1);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        SetFragmentActivity activity = connected();
        enterPin(activity, "9999");
        Kiosk.waitForToast("핀 입력에 실패 하였습니다. 다시 연결 해 주시기 바랍니다.");
        assertEquals("SR-E10B,Failed", kiosk.prefs().getString("saved_pin_completed", ""));
    }

    @Test
    public void lostConnectionDropsTheReader() throws Exception {
        kiosk.prefs().edit().putString("saved_pin_completed", "SR-E10B,Completed").commit();
        SetFragmentActivity activity = connected();
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        kiosk.reader.switchOff();
        Kiosk.waitForToast("리더기 연결 끊김");
        assertNull(activity.dongleInfo);
        Kiosk.waitFor("device page", () -> "연결안됨".equals(text(activity, R.id.TextViewConnectionLine)));
    }

    @Test
    public void readerFramesGoToTheirMessages() {
        List<Message> messages = new ArrayList<>();
        BluetoothSession session = new BluetoothSession();
        session.context = kiosk.context;
        session.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        session.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        session.sessionHandler = new ReaderMessageHandler(session, Looper.getMainLooper());
        ReaderMessageHandler handler = new ReaderMessageHandler(session, 0);
        byte[] info = kiosk.reader.answer(USBController.buildFrame(USBController.TYPE_DEVICE_INFO, new byte[0]));
        byte[] check = kiosk.reader.answer(USBController.buildFrame(USBController.TYPE_VERIFY, new byte[0]));
        byte[] foreign = USBController.buildFrame(USBController.TYPE_STATUS, new byte[4]);
        foreign[6] = 0x15;
        for (byte[] frame : new byte[][]{info, check, kiosk.reader.keyRequest(), foreign, {0x0D}}) {
            handler.obtainMessage(2, frame).sendToTarget();
        }
        Kiosk.waitFor("five messages", () -> messages.size() == 5);
        assertEquals(22, messages.get(0).what);
        assertEquals("SR0000000001", ((CardResponse) messages.get(0).obj).cardNumber);
        assertEquals(29, messages.get(1).what);
        assertEquals(1, messages.get(1).arg1);
        assertEquals(30, messages.get(2).what);
        assertEquals(34, messages.get(3).what);
        assertEquals("키교환 실패. 고객센터에 문의주세요.", messages.get(3).obj);
        assertEquals(44, messages.get(4).what);
        messages.clear();
        handler.obtainMessage(2, kiosk.reader.answer(USBController.buildFrame(USBController.TYPE_STATUS, new byte[0]))).sendToTarget();
        Kiosk.waitFor("status and PIN request", () -> messages.size() == 2);
        assertTrue(messages.get(0).obj instanceof CardErrorInfo);
        assertEquals(23, messages.get(0).what);
        assertEquals(38, messages.get(1).what);
        messages.clear();
        // A PIN-locked reader (-32) on a first run, with no saved PIN, is asked for its PIN.
        byte[] locked = kiosk.reader.answer(USBController.buildFrame(USBController.TYPE_STATUS, new byte[0]));
        locked[10] = -32;
        shadowOf(session.bluetoothDevice).setName("SR-E10B");
        handler.obtainMessage(2, locked).sendToTarget();
        Kiosk.waitFor("PIN request", () -> messages.size() == 1);
        assertEquals(38, messages.get(0).what);
    }
}
