/*
 * Stand-in for the native library fdk.jni.iPos (not available here), in plain Java: text and hex
 * into byte buffers, one request/reply exchange with the payment host over TCP, and the signature
 * bitmap encoded as Base64 text.
 */
package fdk.jni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Base64;

public class iPos {
    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final int TIMEOUT_MILLIS = 30000;

    /** Writes the text as EUC-KR into out and returns how many bytes it took. */
    public int StringToByteArray(String text, byte[] out, int outLen) {
        byte[] bytes = text.getBytes(EUC_KR);
        int length = Math.min(bytes.length, outLen);
        System.arraycopy(bytes, 0, out, 0, length);
        return length;
    }

    /** Writes the bytes that the hex digits spell into out and returns how many there are. */
    public int HexStringToByteArray(String hex, byte[] out, int outLen) {
        int length = Math.min(hex.length() / 2, outLen);
        for (int i = 0; i < length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return length;
    }

    /**
     * Sends the request to the host at ip:port and reads its reply, which ends when the host closes
     * the connection, into recv. Returns 0, or -1 when there is no connection or no reply.
     */
    public int SendRequestByte(byte[] send, int sendLen, byte[] recv, int recvLen, String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            socket.getOutputStream().write(send, 0, sendLen);
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            if (reply.size() == 0) {
                return -1;
            }
            System.arraycopy(reply.toByteArray(), 0, recv, 0, Math.min(reply.size(), recvLen));
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        }
    }

    /** Encodes the signature bitmap as Base64 text into out[0]. */
    public int SIGNBMPDataToDSCData(byte[] bmp, String signData, String[] out) {
        out[0] = Base64.getEncoder().encodeToString(bmp);
        return 0;
    }
}
