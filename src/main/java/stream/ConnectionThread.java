package stream;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import service.BluetoothService;

/**
 * Reads the connected socket and hands each whole reader frame to the service's handler as what 2.
 * A frame is 11 header bytes (data length big-endian at 7..8), the data and the closing ETX; a
 * lone 0x0D is the reader's error signal.
 */
public final class ConnectionThread extends Thread {
    public final BluetoothService session;
    public final Object outputStream;
    final BluetoothSocket socket;
    final InputStream in;

    public ConnectionThread(BluetoothService session, BluetoothSocket socket) throws IOException {
        this.session = session;
        this.socket = socket;
        this.in = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            int count;
            while ((count = in.read(chunk)) >= 0) {
                pending.write(chunk, 0, count);
                byte[] bytes = pending.toByteArray();
                int start = 0;
                int size;
                while ((size = frameSize(bytes, start)) > 0) {
                    session.handler.obtainMessage(2, Arrays.copyOfRange(bytes, start, start + size)).sendToTarget();
                    start += size;
                }
                pending.reset();
                pending.write(bytes, start, bytes.length - start);
            }
        } catch (IOException e) {
            // the socket was closed
        }
        session.lost(this);
    }

    /** The size of the whole frame at start, or 0 while it has not all arrived. */
    static int frameSize(byte[] bytes, int start) {
        int left = bytes.length - start;
        if (left > 0 && bytes[start] == 0x0D) {
            return 1;
        }
        if (left < 9) {
            return 0;
        }
        int size = 12 + ((bytes[start + 7] & 0xFF) << 8 | (bytes[start + 8] & 0xFF));
        return left >= size ? size : 0;
    }

    public void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
