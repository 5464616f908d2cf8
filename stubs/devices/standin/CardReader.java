/*
 * Stand-in for the card reader ("dongle"), which can't be had here. It answers the app's request
 * frames (the layout USBController defines) from their content, over Robolectric's USB (through
 * ReaderConnection) or over a Bluetooth serial socket. It reports its id, version and serial, runs
 * its integrity check, checks the pairing PIN, keeps the key it is given, asks for a key download
 * when told to, and reads a card.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.pridalia.finkiosk.modules.USBController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CardReader {
    static final Charset ASCII = Charset.forName("US-ASCII");
    /** The reader plugged into USB, which ReaderConnection talks to. */
    public static volatile CardReader usb;

    public String id = "SR0000000001";
    public String version = "1001";
    public String serial = "SRK2600001";
    public String name = "SR-E10B";
    public String pin = "1234";
    public boolean integrityOk = true;
    /** A silent reader takes requests and answers none. */
    public volatile boolean silent = false;
    public String cardNumber = "9410123412345678";
    /** 'C' for a chip card, 'S' for a swiped one. */
    public char cardKind = 'C';
    /** The key the app last gave it. */
    public volatile byte[] key;
    /** Every request frame it got, in order. */
    public final List<byte[]> requests = new CopyOnWriteArrayList<>();
    final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    UsbDevice device;
    OutputStream bluetoothOut;

    // ---------------------------------------------------------------- frames

    /** A reply: the 4-byte detail code, then the data. */
    static byte[] reply(int type, int result, int code, byte[] data) {
        byte[] body = new byte[4 + data.length];
        body[0] = (byte) (code >> 24);
        body[1] = (byte) (code >> 16);
        body[2] = (byte) (code >> 8);
        body[3] = (byte) code;
        System.arraycopy(data, 0, body, 4, data.length);
        byte[] frame = USBController.buildFrame(type, body);
        frame[10] = (byte) result;
        return frame;
    }

    static byte[] ascii(String text) {
        return text.getBytes(ASCII);
    }

    static String field(String value) {
        return String.format("%02d", value.length()) + value;
    }

    /** Id, version and serial as "NN"-prefixed fields behind a 2-byte size, as CardResponse reads them. */
    byte[] identity() {
        String fields = field(id) + field(version) + field(serial) + "00";
        byte[] data = Arrays.copyOf(new byte[2], 2 + fields.length() + 4);
        data[1] = (byte) fields.length();
        System.arraycopy(ascii(fields), 0, data, 2, fields.length());
        return data;
    }

    /** The answer to one request frame, or null when it has none. */
    public byte[] answer(byte[] request) {
        requests.add(request);
        if (silent) {
            return null;
        }
        int length = (request[7] & 0xFF) << 8 | (request[8] & 0xFF);
        byte[] data = Arrays.copyOfRange(request, 11, 11 + length);
        switch (request[9]) {
            case USBController.TYPE_STATUS:
                return reply(USBController.TYPE_STATUS, 0, 0, identity());
            case USBController.TYPE_DEVICE_INFO: {
                // This layout is read from [9]: its detail code starts with the 2-byte length of
                // the result text "000000", which runs on from the code's last two bytes; two spare
                // bytes end it, since the read starts two bytes early.
                byte[] info = identity();
                byte[] body = Arrays.copyOf(ascii("0000"), 4 + info.length + 2);
                System.arraycopy(info, 0, body, 4, info.length);
                return reply(USBController.TYPE_DEVICE_INFO, 0, 6 << 16 | '0' << 8 | '0', body);
            }
            case USBController.TYPE_VERIFY:
                return reply(USBController.TYPE_VERIFY, 0, 0, ascii("            " + (integrityOk ? "Y" : "N")));
            case USBController.TYPE_KEY_INJECT:
                key = data;
                return reply(USBController.TYPE_KEY_INJECT, 0, 0, new byte[0]);
            case USBController.TYPE_PIN:
                if (!Arrays.equals(data, sha256(pin))) {
                    return reply(USBController.TYPE_PIN, 0xE0, 0xB8009, new byte[0]);
                }
                return reply(USBController.TYPE_PIN, 0, 0, ascii("\0\1" + field(name) + field("SR") + field(serial) + "10\0\0\0\0"));
            case USBController.TYPE_CARD_READ:
                return reply(USBController.TYPE_CARD_READ, 0, 0, cardRecord());
            default:
                return null;
        }
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(ascii(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reader asking the app to download its key: acquirer "01", a 4-digit length, the body. */
    public byte[] keyRequest() {
        String body = "KEYREQ" + serial + "0000000000000000";
        return reply(USBController.TYPE_KEY_REQUEST, 0, 0, ascii("01" + String.format("%04d", body.length()) + body));
    }

    /**
     * A card record as IcCardRequest reads it: the Base64 track ("number=expiry...") behind its
     * 2-digit length, the kind, the host and auth blocks behind 4-digit lengths, two empty blocks,
     * a 2-byte count and the 306-byte fixed block.
     */
    byte[] cardRecord() {
        String track = Base64.encodeToString(ascii(cardNumber + "=29121010000000000000"), Base64.NO_WRAP);
        String auth = Base64.encodeToString(ascii("AUTHDATA"), Base64.NO_WRAP);
        char[] fixed = new char[306];
        Arrays.fill(fixed, '0');
        String text = "0000" + "00" + String.format("%02d", track.length()) + track + cardKind + "00" + "0000"
                + "0010" + "HOST000001" + String.format("%04d", auth.length()) + auth + "0000" + "0000";
        byte[] head = ascii(text);
        byte[] data = new byte[2 + head.length + 2 + fixed.length];
        System.arraycopy(head, 0, data, 2, head.length);
        data[2 + head.length + 1] = 16;
        System.arraycopy(ascii(new String(fixed)), 0, data, 2 + head.length + 2, fixed.length);
        // The record's offsets count from the frame start, where the reply's 4-byte code sits at
        // 11; the record begins at 11 too, so its first 4 bytes stand in for the code.
        return Arrays.copyOfRange(data, 4, data.length);
    }

    // ---------------------------------------------------------------- USB

    /** Plugs the reader into the USB host, with or without permission to use it. */
    public UsbDevice plugIn(Context context, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in", "Card Reader", "1.0",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        usb = this;
        return device;
    }

    public void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        usb = null;
    }

    /** A 64-byte report from the app; the last one of a frame gets it answered. */
    synchronized void receive(byte[] report) {
        int count = report[2] & 0xFF;
        int index = report[4] & 0xFF;
        if (index == 0) {
            incoming.reset();
        }
        for (int i = 6; i < report.length; i += 2) {
            incoming.write(report[i]);
        }
        if (index == count - 1) {
            send(answer(incoming.toByteArray()));
        }
    }

    /** Queues a frame for the app, as reports on USB or as bytes on the Bluetooth socket. */
    public void send(byte[] frame) {
        if (frame == null) {
            return;
        }
        if (bluetoothOut != null) {
            try {
                bluetoothOut.write(frame);
                bluetoothOut.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        reports.addAll(reports(frame));
    }

    /** A frame packed as UsbTask packs it: 29 bytes a report on even offsets from 6. */
    public static List<byte[]> reports(byte[] frame) {
        int count = (frame.length + 28) / 29;
        List<byte[]> list = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            byte[] report = new byte[64];
            report[0] = 0x4F;
            report[2] = (byte) count;
            report[4] = (byte) index;
            report[5] = 29;
            for (int i = 0; i < 29 && index * 29 + i < frame.length; i++) {
                report[6 + 2 * i] = frame[index * 29 + i];
            }
            list.add(report);
        }
        return list;
    }

    /** The next report for the app, waiting up to the timeout; -1 when there is none. */
    int read(byte[] buffer, int offset, int length, int timeout) {
        try {
            byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
            if (report == null) {
                return -1;
            }
            System.arraycopy(report, 0, buffer, offset, Math.min(length, report.length));
            return Math.min(length, report.length);
        } catch (InterruptedException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- Bluetooth

    /** The reader as a Bluetooth device the adapter can see. */
    public BluetoothDevice bluetoothDevice(BluetoothAdapter adapter, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Serves the app's serial socket to the device: on connection the reader reports its status,
     * then answers each frame the app writes, until it is switched off.
     */
    public void serve(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        Thread thread = new Thread(() -> {
            bluetoothOut = shadowOf(socket).getInputStreamFeeder();
            send(reply(USBController.TYPE_STATUS, 0, 0, identity()));
            try {
                byte[] header = new byte[9];
                while (readFully(fromApp, header, 0, 9)) {
                    int length = (header[7] & 0xFF) << 8 | (header[8] & 0xFF);
                    byte[] frame = Arrays.copyOf(header, 12 + length);
                    if (!readFully(fromApp, frame, 9, 3 + length)) {
                        break;
                    }
                    send(answer(frame));
                }
            } catch (IOException e) {
                // the app closed its side
            }
        }, "card-reader");
        thread.setDaemon(true);
        thread.start();
    }

    static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int count = in.read(buffer, offset, length);
            if (count < 0) {
                return false;
            }
            offset += count;
            length -= count;
        }
        return true;
    }

    /** Switches the Bluetooth reader off: its side of the socket closes. */
    public void switchOff() throws IOException {
        bluetoothOut.close();
    }
}
