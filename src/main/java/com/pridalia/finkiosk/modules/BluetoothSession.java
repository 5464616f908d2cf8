/*
 * Holds one Bluetooth reader session: the device, its GATT characteristics, the handlers that get
 * UI messages and the latest dongle info. Commands built by AppLog go through sendCommand, which
 * writes only while the shared BluetoothConnector service reports state 3. Errors and notices
 * reach the screen as message 34 with their text on uiHandler. startTimeout arms one static timer
 * shared by every session. recordVerification logs each verification outcome in DongleVerifyStore,
 * skipping exact duplicates.
 */
package com.pridalia.finkiosk.modules;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import connector.BluetoothConnector;
import app.storage.DongleVerifyStore;
import service.BluetoothService;
import app.utils.ByteUtils;
import transaction.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public final class BluetoothSession {

    public Context context;
    public BluetoothDevice bluetoothDevice;
    public String deviceName;
    public String address;
    public String serialNumber;
    public String tag;
    public String label;
    public BluetoothGatt gatt;

    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    public Handler uiHandler;
    /** The main-looper ReaderMessageHandler (mode 2) that runs the retry and timeout timers. */
    public Handler sessionHandler;
    /** The ReaderMessageHandler (mode 0) that receives the SPP link messages. */
    public ReaderMessageHandler callback;

    public CardResponse dongleInfo = null;
    public CardErrorInfo statusInfo = null;

    /**
     * Static, so all sessions share one connector; isReady treats a null value as not connected.
     */
    public static BluetoothConnector deviceManager;
    public static Object store;

    public String pendingMessage;
    /**
     * ResponseTimer posts its timeout text only while this is true.
     */
    public boolean alertEnabled;

    /**
     * Each reader model has a GATT service UUID plus UUIDs for its write, read or read-write, and
     * notify characteristics. The 00002902 UUID is the standard Client Characteristic
     * Configuration descriptor used to turn notifications on.
     */
    private static final UUID VirtualDev_ServiceUUID = UUID
            .fromString("175f8f23-a570-49bd-9627-815a6a27de2a");
    private static final UUID VirtualDev_NotifyCharUUID = UUID
            .fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    private static final UUID VirtualDev_ReadWriteCharUUID = UUID
            .fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    private static final UUID VirtualDev_WriteCharUUID = UUID
            .fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
    private static final UUID VirtualDev_ConfigDescUUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID mPosS330Pro_ServiceUUID = UUID
            .fromString("331a36f5-2459-45ea-9d95-6142f0c4b307");
    private static final UUID mPosS330Pro_WriteCharUUID = UUID
            .fromString("a73e9a10-628f-4494-a099-12efaf72258f");
    private static final UUID mPosS330Pro_ReadCharUUID = UUID
            .fromString("a9da6040-0823-4995-94ec-9ce41ca28833");
    private static final UUID mPosS330Pro_NotifyCharUUID = UUID
            .fromString("75a9f022-af03-4e41-b4bc-9de90a47d50b");
    private static final UUID mPosS330Pro_ConfigDescUUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID S80Touch_ServiceUUID = UUID
            .fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID S80Touch_WriteCharUUID = UUID
            .fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID S80Touch_ReadCharUUID = UUID
            .fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
    private static final UUID S80Touch_NotifyCharUUID = UUID
            .fromString("49535343-ACA3-481C-91EC-D85E28A60318");
    private static final UUID S80Touch_ConfigDescUUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID nQPOS_ServiceUUID = UUID
            .fromString("63a80001-45ec-4e23-a1c8-44db69236e3b");
    private static final UUID nQPOS_ReadCharUUID = UUID
            .fromString("63a80003-45ec-4e23-a1c8-44db69236e3b");
    private static final UUID nQPOS_WriteCharUUID = UUID
            .fromString("63a80002-45ec-4e23-a1c8-44db69236e3b");
    /**
     * nQPOS uses the same characteristic for reading and for notification, so these two UUIDs are
     * equal.
     */
    private static final UUID nQPOS_NotifyCharUUID = UUID
            .fromString("63a80003-45ec-4e23-a1c8-44db69236e3b");
    private static final UUID nQPOS_ConfigDescUUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Milliseconds left on the current 5-second TimeoutTimer. It is stored on every tick and set
     * to 0 when a new timer starts. TimeoutTimer.onFinish acts only when this is above 1000.
     */
    public long remainingMillis;

    /**
     * The one running session timeout for the whole process. cancelTimer stops it and clears the
     * field so that DelayedAction can start a fresh one.
     */
    public static CountDownTimer pendingTimer;

    public static TimeoutTimer sessionTimer;
    public static ResponseTimer retryTimer;

    public static void cancelTimer() {
        if (pendingTimer != null) {
            pendingTimer.cancel(); // Stop the currently running timer.
            pendingTimer = null;
        }
    }

    /**
     * True only when errCode is 0, a connector exists and the static service reports state 3, read
     * under the service's lock. A missing service counts as state 0, so errCode 0 with the service
     * in state 2 gives false.
     */
    public final boolean isReady(int errCode) {
        if (errCode == 0 && deviceManager != null) {
            BluetoothService session = BluetoothConnector.service;
            int state;
            if (session != null) {
                synchronized (session) {
                    state = session.state;
                }
            } else {
                state = 0;
            }
            if (3 == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores one verification outcome; contents must not be null. date is parsed as yyyyMMddHHmmss
     * into separate yyyy-MM-dd and HH:mm:ss strings, and a null or unparsable value falls back to
     * the current local time in the same formats. Contents "Y" records the success text, any other
     * value records the failure text, and the raw contents go into the result column.
     */
    public final void recordVerification(String date, String contents) {
        Calendar calendar;
        SimpleDateFormat readDateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        SimpleDateFormat writeDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        SimpleDateFormat writeTimeFormat = new SimpleDateFormat(
                "HH:mm:ss");

        String contentsOrg = contents;
        String verifyDate = null;
        String verifyTime = null;
        try {
            Date curDate = readDateFormat.parse(date);
            verifyDate = writeDateFormat.format(curDate);
            verifyTime = writeTimeFormat.format(curDate);

        } catch (Exception e) {
            // Fall back to the current date and time
            calendar = Calendar.getInstance();
            String[] testDateTime = new String[]{String.format("%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)),
                    String.format("%02d:%02d:%02d",
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND))};
            verifyDate = testDateTime[0];  // Date
            verifyTime = testDateTime[1];  // Time
        }

        DongleVerifyStore verifyStore = new DongleVerifyStore(context);
        verifyStore.open();
        String verifyContents;

        // The content and result columns hold hex of the text's bytes in the platform default
        // charset, not the text itself.
        if (contents.equals("Y")) {
            verifyContents = ByteUtils.bytesToHex("검증성공".getBytes());
        } else {
            verifyContents = ByteUtils.bytesToHex("검증실패".getBytes());
        }

        String result = ByteUtils.bytesToHex(contentsOrg.getBytes());

        String AND = " and ";
        String EQUALS_QUOTE = "='";
        String SINGLE_QUOTE = "'";

        // The filter requires all four columns to equal the values about to be inserted, so it
        // finds only an identical earlier record.
        StringBuilder sb = new StringBuilder();
        sb.append(verifyStore.columnDate).append(EQUALS_QUOTE).append(verifyDate)
                .append(SINGLE_QUOTE).append(AND);
        sb.append(verifyStore.columnTime).append(EQUALS_QUOTE).append(verifyTime)
                .append(SINGLE_QUOTE).append(AND);
        sb.append(verifyStore.columnContent).append(EQUALS_QUOTE).append(verifyContents)
                .append(SINGLE_QUOTE).append(AND);
        sb.append(verifyStore.columnResult).append(EQUALS_QUOTE).append(result)
                .append(SINGLE_QUOTE);

        String mStrWhere = sb.toString();

        Cursor cursor = verifyStore.database.query(verifyStore.tableName,
                new String[]{"_id", verifyStore.columnDate,
                        verifyStore.columnTime, verifyStore.columnContent,
                        verifyStore.columnResult}, mStrWhere, null, null, null,
                null);

        // Insert only when the same record is not stored yet
        if (cursor == null) {
            verifyStore.insertRecord(verifyDate, verifyTime, verifyContents,
                    result);
        } else {
            int count = cursor.getCount();
            cursor.close();
            if (count == 0) {
                verifyStore.insertRecord(verifyDate, verifyTime, verifyContents,
                        result);
            }
        }

        verifyStore.close();
    }

    /**
     * Arms the session timeout first, then sends the device-info command. If nothing is connected,
     * it shows a notice that the info cannot be checked.
     */
    public final void queryDeviceInfo() {
        this.startTimeout();
        if (!this.sendCommand(AppLog.deviceInfoCommand())) {
            this.showMessage("연결된 기기가 없어 정보를 확인 할 수 없습니다.");
        }
    }

    /**
     * Sends the init command without arming a timeout. Both timers call this when their countdown
     * runs low, and a failed send shows a notice that init cannot run.
     */
    public final void initDevice() {
        if (!this.sendCommand(AppLog.initCommand())) {
            this.showMessage("연결된 기기가 없어 초기화를 실행 할 수 없습니다.");
        }
    }

    /**
     * Returns false without writing when isReady fails. Otherwise the DelayedAction runs on the
     * calling thread, because run is called directly instead of start. true is returned even if
     * the write then finds the link gone or fails.
     */
    public final boolean sendCommand(byte[] command) {
        if (!this.isReady(0)) {
            return false;
        }
        Thread thread = new Thread(new DelayedAction(this, command));
        thread.run();

        return true;
    }

    /**
     * Reads a 4-byte integer at offset 11 of the response and maps each listed result code to its
     * Korean description. Any other code gets the cannot-read-from-reader text. Code 720896 maps
     * to an empty string, which is sent unchanged because the empty-text check lives only in
     * showMessage. uiHandler must already be set.
     */
    public final void showResultCode(byte[] data) {
        String msg;
        int resultCode = ByteUtils.readInt(data, 11, 4);
        switch (resultCode) {
            case 753672: {
                msg = "IC 카드 삽입되어 있음";
                break;
            }
            case 753684: {
                msg = "이전 RF카드 인식중";
                break;
            }
            case 720900: {
                msg = "금액요청 MSR";
                break;
            }
            case 720896: {
                msg = "";
                break;
            }
            case 32768: {
                msg = "에러 값";
                break;
            }
            case 720915: {
                msg = "RF카드 리딩 이벤트 : 금액 요청 RF";
                break;
            }
            case 753681: {
                msg = "RF Error";
                break;
            }
            case 753680: {
                msg = "MSR 요청에 정책상 불가능 (FallBack 아님)";
                break;
            }
            case 753686: {
                msg = "카드읽기에서 가맹점 암호화 데이터를 요청할때 가맹점 키 없음";
                break;
            }
            case 753685: {
                msg = "IC 카드가 확인되지 않습니다 (다른 에러보다 우선순위)";
                break;
            }
            case 753682: {
                msg = "단말기 번호 오류";
                break;
            }
            case 753670: {
                msg = "IC 거래 불가";
                break;
            }
            case 753665: {
                msg = "리더기 Tamper 오류";
                break;
            }
            case 720901: {
                msg = "금액요청 IC 일체형";
                break;
            }
            case 753666: {
                msg = "MSR Error";
                break;
            }
            case 753667: {
                msg = "IC Error";
                break;
            }
            case 753671: {
                msg = "FallBack";
                break;
            }
            case 753673: {
                msg = "상황에 맞지 않는 명령";
                break;
            }
            case 753687: {
                msg = "키 다운로드 오류";
                break;
            }
            default: {
                msg = "리더기로 부터 데이터를 읽을 수가 없음";
            }
        }
        Message uiMsg = new Message();
        uiMsg.what = 34;
        uiMsg.obj = msg;
        this.uiHandler.sendMessage(uiMsg);
    }

    /**
     * An empty message becomes the unknown-error text. message must not be null, since its length
     * is read. Nothing is sent when uiHandler is null.
     */
    public final void showMessage(String message) {
        Message uiMsg = new Message();
        uiMsg.what = 34;
        if (message.length() == 0) {
            message = "알수 없는 에러가 발생 되었습니다.";
        }
        uiMsg.obj = message;
        if (this.uiHandler != null) {
            this.uiHandler.sendMessage(uiMsg);
        }
    }

    /**
     * Posts to the main looper, so the CountDownTimer is created there and its ticks arrive on the
     * main thread whatever thread calls this.
     */
    public final void startTimeout() {
        new Handler(Looper.getMainLooper()).post(new DelayedAction(1, this));
    }
}
