/*
 * Stand-in for the payment host (the VAN server), which can't be had here: a TCP server on
 * 127.0.0.1 that reads one request per connection (until the client shuts its output) and answers
 * in the fixed layout the app reads: the 1020-byte request header with the result code at 965, the
 * message at 1062, then the fields of the request kind, worked out from the request it got.
 */
package standin;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentHost implements Closeable {
    static final Charset EUC_KR = Charset.forName("EUC-KR");
    final ServerSocket server;
    /** Every request it got, as text. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, payment requests get no answer (net cancels still do). */
    public volatile boolean silent = false;
    /** When set, payments are refused with this code and refuseMessage. */
    public volatile String refuseCode;
    public volatile String refuseMessage = "";

    public PaymentHost() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket), "payment-host-request").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "payment-host");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points the app's server setting at this host. */
    public void pointAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SAVED_IP_TYPE", "DIRECT")
                .putString("SAVED_IP_ADDRESS", "127.0.0.1")
                .putInt("SAVED_ADDRESS_PORT", port())
                .commit();
    }

    void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            in.transferTo(request);
            requests.add(new String(request.toByteArray(), EUC_KR));
            byte[] reply = answer(request.toByteArray());
            if (reply == null) {
                while (!server.isClosed()) {
                    Thread.sleep(50);
                }
                return;
            }
            s.getOutputStream().write(reply);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static String text(byte[] bytes, int offset, int width) {
        return new String(bytes, offset, width, EUC_KR);
    }

    /** Writes text into its fixed-width slot, padded with spaces. */
    static void put(byte[] reply, int offset, int width, String text) {
        byte[] bytes = text.getBytes(EUC_KR);
        Arrays.fill(reply, offset, offset + width, (byte) ' ');
        System.arraycopy(bytes, 0, reply, offset, Math.min(width, bytes.length));
    }

    byte[] answer(byte[] request) {
        byte[] reply = new byte[1800];
        Arrays.fill(reply, (byte) ' ');
        if (request.length < 1020) {
            put(reply, 965, 4, "9001");
            put(reply, 1062, 16, "전문 형식 오류");
            return reply;
        }
        System.arraycopy(request, 0, reply, 0, 1020);
        String type = text(request, 904, 2);
        String business = text(request, 816, 10);
        String serial = text(request, 958, 6);
        put(reply, 965, 4, "0000");
        switch (type) {
            case "DP":
                if (!business.matches("[0-9]{10}")) {
                    put(reply, 965, 4, "8001");
                    put(reply, 1062, 16, "사업자번호 오류");
                    return reply;
                }
                put(reply, 1062, 16, "정상처리");
                put(reply, 908, 8, "7" + business.substring(3));
                put(reply, 1104, 10, "대표자");
                put(reply, 1114, 20, "상점" + business.substring(6));
                put(reply, 1134, 40, "서울시 중구 " + business.substring(0, 3) + "번지");
                put(reply, 1174, 12, "02" + business.substring(2));
                put(reply, 1324, 2, "01");
                put(reply, 1326, 16, business + text(request, 916, 6));
                put(reply, 1343, 2, "05");
                return reply;
            case "DU": {
                put(reply, 1062, 16, "키교환 정상");
                String key = Base64.getEncoder().encodeToString(Arrays.copyOf(digest(business + new String(request, 1020, request.length - 1020, EUC_KR)), 16));
                put(reply, 1094, 2, "01");
                put(reply, 1096, 4, String.format("%04d", key.length()));
                put(reply, 1100, key.length(), key);
                return reply;
            }
            case "D1": case "D2": case "S1": case "S2": case "K5": case "K6": case "DE": case "DF": {
                boolean netCancel = request[906] == '7';
                if (silent && !netCancel) {
                    return null;
                }
                if (refuseCode != null && !netCancel) {
                    put(reply, 965, 4, refuseCode);
                    put(reply, 1062, 16, refuseMessage);
                    return reply;
                }
                String today = new SimpleDateFormat("yyMMdd").format(new Date());
                String approval = today + serial;
                put(reply, 1062, 16, netCancel ? "망취소 완료" : "정상승인");
                put(reply, 1160, 12, "스탠드인");
                put(reply, 1178, 12, approval);
                put(reply, 1232, 20, today);
                put(reply, 1305, 12, "0000");
                put(reply, 1323, 12, approval);
                put(reply, 1337, 15, type);
                put(reply, 1363, 16, "스탠드인카드");
                put(reply, 1379, 16, "스탠드인매입");
                put(reply, 1457, 10, today);
                put(reply, 1467, 20, "정상승인");
                put(reply, 1487, 12, approval);
                return reply;
            }
            default:
                put(reply, 965, 4, "9002");
                put(reply, 1062, 16, "알 수 없는 전문");
                return reply;
        }
    }

    static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(EUC_KR));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
