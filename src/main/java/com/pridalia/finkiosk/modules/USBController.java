/*
 * Drives a USB card reader as a process-wide singleton. findDevice picks the first device with a
 * non-control IN/OUT endpoint pair, opens and claims it, and starts a read thread. Read reports
 * collect in receiveBuffer, and processDongleData cuts one whole frame out of it and passes it to
 * handleFrame, which calls the static listener according to the reply type. Commands go through
 * send, which builds a frame and writes it on a single-thread executor, so writes never overlap
 * and leave in call order. A main-looper handler and countdown timers watch for replies that don't
 * arrive; device, connection and listener live in static fields shared by every instance.
 */
package com.pridalia.finkiosk.modules;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import app.utils.ByteUtils;
import transaction.TransactionType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The USB card reader: finds and opens it, sends request frames, reads its reply frames (UsbTask
 * packs both into 64-byte reports) and hands what they carry to the listener.
 *
 * Requests and replies share one frame layout: [0] STX 0x02, [6] class 0xE1, [7..8] data length
 * big-endian, [9] type, [10] result (0 in a request, 0 = ok in a reply), data from [11] (a reply's
 * data starts with a 4-byte detail code), then ETX 0x03. A reply carries its request's type.
 */
public final class USBController {
    /**
     * Values for frame byte [9]; since a reply carries its request's type, handleFrame dispatches
     * on these same constants.
     */
    public static final int TYPE_DEVICE_INFO = 0x11;
    public static final int TYPE_KEY_REQUEST = 0x12;
    public static final int TYPE_KEY_INJECT = 0x13;
    public static final int TYPE_CARD_READ = 0x21;
    public static final int TYPE_RESET = 0x30;
    public static final int TYPE_STATUS = 0x41;
    public static final int TYPE_PIN = 0x42;
    public static final int TYPE_VERIFY = 0x51;
    /**
     * Broadcast action shared by the permission PendingIntent and the receiver registered in
     * requestPermission.
     */
    static final String ACTION_USB_PERMISSION = "com.firstdata.finpay.USB_PERMISSION";
    /**
     * findBaudrate reads the entry at baudRateIndex and sets the index back to 0 once it has
     * passed all five entries.
     */
    static final int[] BAUD_RATES = {115200, 57600, 38400, 19200, 9600};

    public static USBController instance;
    /**
     * Shared by all instances; handleFrame reads it once per frame into a local, so a listener
     * swapped mid-frame doesn't split one reply between two listeners.
     */
    public static PosCallback mDongleListener;
    /**
     * Holds the last good status or info reply, with its status field replaced by the line speed
     * tried last.
     */
    public static CardResponse mDongleInfoItem;
    public static CardResponse mDongleCardEventItem;
    /**
     * Set to true each time a permission dialog is requested.
     */
    public static boolean isPermissionPopup = false;
    static UsbDevice usbDevice;
    static UsbDeviceConnection usbConnection;
    static UsbPermissionReceiver permissionReceiver;

    public final String TAG = USBController.class.getSimpleName();
    /**
     * Written on the sender thread just before the mode-1 UsbTask runs there, so each task sees
     * the frame queued by its own send call.
     */
    public byte[] mSendData = new byte[0];
    public int lastReceiveIndex;
    public int baudRateIndex;
    /**
     * The speed taken from BAUD_RATES by the latest findBaudrate; handleFrame copies it into the
     * info reply.
     */
    public int mFoundBaudRate;
    public int retryVerify;
    public boolean showErrorTimerMsg;

    final Context context;
    final UsbManager usbManager;
    /**
     * Bound to the main looper, so messages posted from the read or sender threads are handled on
     * the main thread.
     */
    final UsbMessageHandler timerHandler;
    /**
     * One thread, so frames are written strictly one after another in the order send was called.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * 4096 bytes for reports being put together into a frame; every reset and every frame cut-out
     * synchronizes on the buffer itself.
     */
    final ByteBuffer receiveBuffer = ByteBuffer.allocate(4096);
    TransactionType mode = TransactionType.SET;
    UsbStateReceiver stateReceiver;
    UsbInterface usbInterface;
    UsbEndpoint sendEP;
    UsbEndpoint receiveEP;
    /**
     * Report count and write position used while filling receiveBuffer; receiveBufferClear sets
     * both back to 0.
     */
    int receivePacketCnt;
    int receiveIndex;
    boolean connected;
    boolean plugged;
    /**
     * Cleared to end the mode-2 read loop; findDevice sets it again before starting a new loop.
     */
    boolean readLoop;
    Thread readThread;
    UsbCountdownTimer errorTimer;
    UsbCountdownTimer infoTimer;
    UsbCountdownTimer verifyTimer;
    UsbCountdownTimer baudRateTimer;

    USBController(Context context) {
        // The application context is kept so that this long-lived singleton doesn't hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.timerHandler = new UsbMessageHandler(this, Looper.getMainLooper());
    }

    /**
     * Synchronized so that two first calls can't build two controllers; once the instance exists,
     * the context argument is ignored.
     */
    public static synchronized USBController getInstance(Context context) {
        if (instance == null) {
            instance = new USBController(context);
        }
        return instance;
    }

    /** One frame in the layout above. */
    public static byte[] buildFrame(int type, byte[] data) {
        // Twelve bytes of framing plus the data. An empty TYPE_STATUS request gives 12 bytes: 02,
        // five zeros, E1, 00 00, 41, 00, 03. With 300 data bytes, [7]=0x01 and [8]=0x2C, and the
        // frame is 312 long.
        byte[] frame = new byte[12 + data.length];
        frame[0] = 0x02;
        frame[6] = (byte) 0xE1;
        frame[7] = (byte) (data.length >> 8);
        frame[8] = (byte) data.length;
        frame[9] = (byte) type;
        System.arraycopy(data, 0, frame, 11, data.length);
        frame[11 + data.length] = 0x03;
        return frame;
    }

    public void setMode(TransactionType mode) {
        this.mode = mode;
    }

    public void setDongleListener(PosCallback listener) {
        mDongleListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public CardResponse getDongleInfoItem() {
        return mDongleInfoItem;
    }

    public void setDongleInfoItem(CardResponse item) {
        mDongleInfoItem = item;
    }

    /** Watches the reader being plugged in and out, then looks for it. */
    public void startUsbDevice() {
        // The receiver is registered only once; later calls just run findDevice again.
        if (stateReceiver == null) {
            stateReceiver = new UsbStateReceiver(this);
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            context.registerReceiver(stateReceiver, filter);
        }
        findDevice();
    }

    /**
     * Opens the first device with a bulk or interrupt endpoint pair, after asking for permission
     * when it has none, and starts reading it.
     */
    public void findDevice() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbInterface found = null;
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // The loop ends at the first interface that has both an IN and an OUT endpoint.
            for (int i = 0; i < device.getInterfaceCount() && found == null; i++) {
                UsbInterface candidate = device.getInterface(i);
                in = out = null;
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                        continue;
                    }
                    // When an interface has several endpoints in one direction, the last one
                    // listed is used.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
                if (in != null && out != null) {
                    found = candidate;
                }
            }
            if (found == null) {
                continue;
            }
            // Without permission it asks and returns without trying other devices; the device can
            // only be opened by a later findDevice call.
            if (!usbManager.hasPermission(device)) {
                requestPermission(device);
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // With force set to true, Android detaches any kernel driver holding the interface
            // before claiming it.
            if (connection == null || !connection.claimInterface(found, true)) {
                return;
            }
            usbDevice = device;
            usbConnection = connection;
            connected = true;
            usbInterface = found;
            receiveEP = in;
            sendEP = out;
            // The stale buffer is emptied and the old reader stopped before the new loop starts,
            // so two loops never fill the same buffer.
            receiveBufferClear();
            stopReadingThread();
            readLoop = true;
            // The mode-2 task is the read loop that readLoop ends and stopReadingThread joins.
            readThread = new Thread(new UsbTask(this, 2));
            readThread.start();
            // This mode-0 task runs on a thread that isn't kept in readThread, so
            // stopReadingThread never waits for it.
            new Thread(new UsbTask(this, 0)).start();
            return;
        }
    }

    void requestPermission(UsbDevice device) {
        // The permission receiver is registered once; clearUsbPermissionReceiver drops the
        // reference so the next request registers it again.
        if (permissionReceiver == null) {
            permissionReceiver = new UsbPermissionReceiver(this);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps can't reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, filter);
            }
        }
        isPermissionPopup = true;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // From API 31 a PendingIntent needs an explicit mutability flag, and it must be mutable so
        // the system can add the device and the granted extra to the broadcast.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /** Tries the next line speed; the search timer (mode 0) tells whether the reader answered at this one. */
    public void findBaudrate() {
        // After the last speed the index wraps to 0 and nothing is sent.
        if (baudRateIndex >= BAUD_RATES.length) {
            baudRateIndex = 0;
            return;
        }
        mFoundBaudRate = BAUD_RATES[baudRateIndex];
        // The status request is queued even when not connected; only the handler message is
        // skipped then.
        sendCommandGetDeviceStatus();
        if (connected) {
            // The timer needs a looper; the connection reports from its own thread.
            timerHandler.post(() -> (baudRateTimer = new UsbCountdownTimer(this, 0)).start());
        }
    }

    /** Opens the reader again and repeats the integrity check that got no answer. */
    public void reConnectDevice() {
        // The read loop stops before the interface is released, so it is never left reading a
        // closed connection. If findDevice can't open the device, connected stays false and the
        // verify request is queued without its handler message.
        stopReadingThread();
        releaseInterface();
        findDevice();
        sendCommandCheckVerify();
    }

    /** Ends the read loop and waits for its last read to time out, so no old loop takes new reports. */
    public void stopReadingThread() {
        readLoop = false;
        Thread thread = readThread;
        readThread = null;
        // The join is skipped on the read thread itself, where it would only wait out the full 2.5
        // s.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2500);
            } catch (InterruptedException e) {
                // Puts the interrupt flag back so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void releaseInterface() {
        // The shared connection is taken and nulled first, so a second call finds null and closes
        // nothing twice.
        UsbDeviceConnection connection = usbConnection;
        usbConnection = null;
        connected = false;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    public void receiveBufferClear() {
        synchronized (receiveBuffer) {
            // clear() only resets position and limit, so the bytes are zeroed too; left-over bytes
            // could otherwise look like the header of the next frame.
            Arrays.fill(receiveBuffer.array(), (byte) 0);
            receiveBuffer.clear();
            receivePacketCnt = 0;
            receiveIndex = 0;
            lastReceiveIndex = 0;
        }
    }

    void send(int type, byte[] data) {
        // The frame is built on the caller's thread, and the lambda captures that exact array, so
        // concurrent calls each send their own frame.
        final byte[] frame = buildFrame(type, data);
        sender.execute(() -> {
            mSendData = frame;
            new UsbTask(this, 1).run();
        });
    }

    public void sendCommandGetDeviceStatus() {
        if (connected) {
            timerHandler.sendEmptyMessage(200);
        }
        send(TYPE_STATUS, new byte[0]);
    }

    public void sendCommandResetDongle() {
        send(TYPE_RESET, new byte[0]);
    }

    public void sendCommandCheckVerify() {
        if (connected) {
            timerHandler.sendEmptyMessage(300);
        }
        send(TYPE_VERIFY, new byte[0]);
    }

    /** The key block from the host for the reader's own key. */
    public void sendCommandKeyExchange(byte[] keyBlock) {
        send(TYPE_KEY_INJECT, keyBlock);
    }

    /** The key the reader asked for, behind the terminal id as ten characters. */
    public void sendCommandInsertDongleKey(String tid, byte[] key) {
        // Starts from ByteUtils.spaces(10) in ASCII and overwrites its front with the trimmed id,
        // cutting longer ids to ten bytes. For example, "1234" fills bytes 0–3, bytes 4–9 keep the
        // filler, and the key follows from byte 10.
        byte[] id = ByteUtils.spaces(10).getBytes(StandardCharsets.US_ASCII);
        byte[] tidBytes = tid.trim().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tidBytes, 0, id, 0, Math.min(tidBytes.length, 10));
        byte[] data = Arrays.copyOf(id, 10 + key.length);
        System.arraycopy(key, 0, data, 10, key.length);
        send(TYPE_KEY_INJECT, data);
    }

    /** Asks the reader to read a card for a payment of the given total (ten digits). */
    public void sendCommandReadCard(String amountText) {
        // The text is sent as ASCII with no padding, so the caller must already give the ten
        // digits.
        send(TYPE_CARD_READ, amountText.getBytes(StandardCharsets.US_ASCII));
    }

    /** Handles one whole reply frame from the receive buffer, then empties the buffer. */
    public static void processDongleData(USBController controller, byte[] data) {
        byte[] frame;
        synchronized (controller.receiveBuffer) {
            // The frame length is 12 plus the big-endian data length in [7..8]. For example, 00 05
            // gives 17. Input under 9 bytes gives 0, which yields an empty frame and so the error
            // message.
            int length = data.length < 9 ? 0 : 12 + ((data[7] & 0xFF) << 8 | (data[8] & 0xFF));
            // If fewer bytes arrived than the header claims, the copy is shorter, and its last
            // byte is then usually not ETX.
            frame = Arrays.copyOf(data, Math.min(length, data.length));
            // The buffer is cleared inside the same lock as the copy, so no report can be added
            // between taking the frame and emptying the buffer.
            controller.receiveBufferClear();
        }
        if (frame.length >= 12 && frame[frame.length - 1] == 0x03) {
            controller.handleFrame(frame);
        } else if (mDongleListener != null) {
            mDongleListener.onMessage("리더기로 부터 잘못된 데이터가 발생 되었습니다. 다시 실행 해 주시기 바랍니다.");
        }
    }

    void handleFrame(byte[] frame) {
        PosCallback listener = mDongleListener;
        int type = frame[9] & 0xFF;
        byte result = frame[10];
        // The 4-byte detail code at [11]; it is 0 when the frame has no data, as in a bare 12-byte
        // reply.
        int code = frame.length >= 16 ? ByteUtils.readInt(frame, 11, 4) : 0;
        int length = frame.length - 12;
        if (type == TYPE_STATUS || type == TYPE_DEVICE_INFO) {
            timerHandler.sendEmptyMessage(201);
            // Both result 0 and 0xE0 count as a good status or info reply; any other result falls
            // through to the error message at the end.
            if (result == 0 || result == (byte) 0xE0) {
                mDongleInfoItem = type == TYPE_STATUS ? new CardResponse(11, length, 1, frame) : new CardResponse(9, length, 0, frame);
                mDongleInfoItem.status = mFoundBaudRate;
                // A good reply proves the link works, so connected is set even if it was cleared
                // before.
                connected = true;
                if (listener != null) {
                    listener.onDongleInfoReceived(mDongleInfoItem);
                }
                return;
            }
        } else if (type == TYPE_VERIFY) {
            timerHandler.sendEmptyMessage(301);
            retryVerify = 0;
            // Byte 27 is data byte 16, which is 12 bytes past the detail code. A good reply with
            // 'Y' there calls onStateChanged(true); a failed or shorter reply gives "N" and false.
            String flag = result == 0 && frame.length > 27 ? String.valueOf((char) frame[27]) : "N";
            BluetoothSession record = new BluetoothSession();
            record.context = context;
            // Each verify reply is recorded with the local time as yyyyMMddHHmmss and its flag.
            // The return that follows means a failed verify never reaches the error message.
            record.recordVerification(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), flag);
            if (listener != null) {
                listener.onStateChanged("Y".equals(flag));
            }
            return;
        } else if (result == 0 && listener != null) {
            if (type == TYPE_KEY_REQUEST) {
                listener.onPacketReceived(frame);
            } else if (type == TYPE_KEY_INJECT) {
                listener.onKeyExchangeComplete();
            } else if (type == TYPE_CARD_READ) {
                listener.onTrackData(frame);
            }
            return;
        }
        if (result != 0 && listener != null) {
            // The detail code picks the text, and a fixed message is used when CardErrorInfo gives
            // none.
            String message = new CardErrorInfo(code).message;
            listener.onMessage(message != null ? message : "리더기로 부터 데이터를 읽을 수가 없음");
        }
    }

    public void startErrorTimer() {
        // Each start method cancels the previous timer of its kind first, so each timer field
        // holds at most one running timer.
        cancelErrorTimer();
        errorTimer = new UsbCountdownTimer(this, 10000L);
        errorTimer.start();
    }

    public void cancelErrorTimer() {
        if (errorTimer != null) {
            errorTimer.cancel();
            errorTimer = null;
        }
    }

    public void startInfoTimer() {
        cancelInfoTimer();
        infoTimer = new UsbCountdownTimer(this, 2);
        infoTimer.start();
    }

    public void cancelInfoTimer() {
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }
    }

    public void startVerifyTimer() {
        cancelVerifyTimer();
        verifyTimer = new UsbCountdownTimer(this, 1);
        verifyTimer.start();
    }

    public void cancelVerifyTimer() {
        if (verifyTimer != null) {
            verifyTimer.cancel();
            verifyTimer = null;
        }
    }

    /**
     * These static accessors take the controller as an argument and read or write its
     * package-private fields directly.
     */
    public static void assignConnected(USBController controller, boolean value) {
        controller.connected = value;
    }

    public static void assignPluged(USBController controller, boolean value) {
        controller.plugged = value;
    }

    public static Context getContext(USBController controller) {
        return controller.context;
    }

    public static void clearUsbDevice() {
        usbDevice = null;
    }

    public static void clearUsbPermissionReceiver() {
        permissionReceiver = null;
    }

    /**
     * Only clears the flag; unlike stopReadingThread, it doesn't wait for the loop to end.
     */
    public static void stopReadLoop(USBController controller) {
        controller.readLoop = false;
    }

    public static boolean isReadLoop(USBController controller) {
        return controller.readLoop;
    }

    public static UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public static UsbDeviceConnection getUsbConnection() {
        return usbConnection;
    }

    public static UsbEndpoint getUsbSendEP(USBController controller) {
        return controller.sendEP;
    }

    public static UsbEndpoint getUsbReceiveEP(USBController controller) {
        return controller.receiveEP;
    }

    /** A report is 64 bytes: the 6-byte header and 58 slots. */
    public static int getMaxWriteBuffer(USBController controller) {
        return 64;
    }

    /**
     * Reads use the same 64-byte report size as writes.
     */
    public static int getMaxReadBuffer(USBController controller) {
        return 64;
    }

    public static ByteBuffer getReceiveBuffer(USBController controller) {
        return controller.receiveBuffer;
    }

    public static int getReceivePacketCnt(USBController controller) {
        return controller.receivePacketCnt;
    }

    public static void setReceivePacketCnt(USBController controller, int count) {
        controller.receivePacketCnt = count;
    }

    public static int getReceiveIndex(USBController controller) {
        return controller.receiveIndex;
    }

    public static void setReceiveIndex(USBController controller, int index) {
        controller.receiveIndex = index;
    }

    public static void resetFindBaudRateRetry(USBController controller) {
        // Cancels and forgets the speed-search timer that findBaudrate starts, if any.
        if (controller.baudRateTimer != null) {
            controller.baudRateTimer.cancel();
            controller.baudRateTimer = null;
        }
    }
}
