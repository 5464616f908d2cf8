/*
 * Static helpers for byte buffers and strings. They read big-endian integers and zero-terminated
 * strings out of buffers, convert between bytes and hex text, build padded or grouped strings, and
 * mask card numbers. They also clear buffers and produce random ids and timestamps. No method
 * keeps state, stringToHexBytes relies on hexToBytes for its parsing, and ContentHolder uses the
 * masking method when it stores a PIN result.
 */
package app.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public abstract class ByteUtils {

    // hex char
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    static {
        new Byte((byte) 0);
    }

    /**
     * Reads oLen bytes starting at off as a big-endian int by right-aligning them in a four-byte
     * array whose leading slots stay zero. For example, oLen 2 with bytes 0x12 0x34 fills dst as
     * 00 00 12 34 and returns 0x1234. With oLen above 4 only the last four bytes of the range are
     * used, and four bytes whose top bit is set give a negative result.
     */
    public static int readInt(byte[] abSrc, int off, int oLen) {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        byte[] dst = new byte[4];
        for (int i = 0; i < 4; i++) {
            int pos = i + oLen;
            if (pos < 4) {
                dst[i] = 0;
            } else {
                dst[i] = abSrc[off + i + oLen - 4];
            }
        }
        return ByteBuffer.wrap(dst).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Folds len bytes into an int, most significant first, masking each with 0xFF so a byte such
     * as 0x80 counts as 128 and not -128. Bytes 0x01 0x02 give 0x0102 = 258, beyond four bytes the
     * earliest ones are shifted out, and len 0 returns 0.
     */
    public static int readUnsigned(byte[] abSrc, int off, int len) {
        int value = 0;

        final int end = off + len;
        for (int i = off; i < end; i++) {
            value = (value << 8) | ((int) abSrc[i] & 0xFF);
        }
        return value;
    }

    /**
     * Overwrites the whole array in place with zeros, then 0xFF, then zeros again, so it always
     * ends all zero; a null or empty array is left as it is.
     */
    public static void wipe(byte[] abSrc) {
        if (abSrc != null && abSrc != null && abSrc.length > 0) {
            for (int i = 0; i < abSrc.length; i++) {
                abSrc[i] = 0x00;
            }
            for (int i = 0; i < abSrc.length; i++) {
                abSrc[i] = (byte) 0xff;
            }
            for (int i = 0; i < abSrc.length; i++) {
                abSrc[i] = 0x00;
            }
        }
    }

    /**
     * Returns the bytes from off up to the first zero byte or the end of the oLen-byte window,
     * whichever comes first, one char per byte. The cast from byte sign-extends, so bytes 0x80 and
     * above become chars from U+FF80 upward rather than Latin-1 letters.
     */
    public static String readCString(byte[] abSrc, int off, int oLen) {
        int len = 0;
        final int maxLen = off + oLen;
        int index = off;

        // This first pass only counts, so the char array below can be sized exactly.
        while (index < maxLen && abSrc[index] != 0) {
            index++;
            len++;
        }

        char[] chars = new char[len];
        index = off + len;

        for (int i = off, j = 0; i < index; ++i, ++j) {
            chars[j] = (char) abSrc[i];
        }
        return new String(chars);
    }

    /**
     * 카드번호를 앞에서부터 4자리마다 '-'로 구분한다
     */
    public static String groupByFour(String cardNo) {

        String CardNo = "";

        // Appends each block of four, or the shorter remainder, followed by '-', so "1234567890"
        // builds "1234-5678-90-" before the trailing dash is dropped; an empty input never enters
        // the loop and comes back empty.
        for (int i = 0; i < cardNo.length(); i = i + 4) {
            if (cardNo.length() < i + 4) {
                CardNo = CardNo + cardNo.substring(i, cardNo.length());
            } else {
                CardNo = CardNo + cardNo.substring(i, i + 4);
            }
            CardNo = CardNo + "-";
        }
        // -- 마지막 문자열이 '-'일 경우 삭제
        if (CardNo.startsWith("-", CardNo.length() - 1)) {
            CardNo = CardNo.substring(0, CardNo.length() - 1);
        }
        return CardNo;
    }

    /**
     * 요청한 갯수만큼의 공백을 생성한다
     */
    // -- n갯수 만큼 공백을 생성한다
    public static String spaces(int cnt) {
        String out = "";

        if (cnt <= 0) return "";

        for (int i = 0; i < cnt; i++) {
            out += " ";
        }
        return out;
    }

    /**
     * cnt random letters and digits, e.g. the 20-character request id of the key download.
     */
    public static String randomString(int cnt) {
        // Each of the cnt characters is drawn uniformly from these 36 uppercase letters and digits
        // by a fresh SecureRandom; a cnt of 0 or less gives an empty string.
        final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cnt; i++) {
            out.append(chars.charAt(random.nextInt(chars.length())));
        }
        return out.toString();
    }

    /**
     * Returns the two-character text "20" cnt times, so cnt 3 gives "202020"; a cnt of 0 or less
     * gives an empty string.
     */
    public static String repeatedTwenty(int cnt) {

        String out = "";

        if (cnt <= 0) {
            return "";
        }

        for (int i = 0; i < cnt; i++) {
            out += "20";
        }
        return out;
    }

    /**
     * Twelve digits in the default time zone, hours on the 24-hour clock.
     */
    public static String timestamp() {
        long nowTime = System.currentTimeMillis();
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe; the
        // pattern gives two digits each for year, month, day, hour, minute and second, in that
        // order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String results = dateFormat.format(new Date(nowTime));
        return results;
    }

    /**
     * True for null or a zero-length string; a string of only spaces counts as not empty.
     */
    public static boolean isEmpty(String in) {

        if (in == null) return true;

        return (in.length() == 0);
    }

    /**
     * Trims the input, keeps a leading prefix of four to six characters and replaces the middle
     * with asterisks for lengths 12 to 19; any other length comes back trimmed but unmasked. The
     * tail starts at the buffer length after prefix and stars, so 1234567812345678 becomes
     * 123456******5678, keeping the last four, while a 15-character number keeps only its last
     * three.
     */
    public static String maskCardNumber(String str) {
        /* 요청된 String을 Maksing String으로 변환 한다. */
        StringBuffer sbBuffer = new StringBuffer();

        //trim
        str = str.trim();
        if (str.length() == 12) {
            sbBuffer.append(str.substring(0, 4));
            sbBuffer.append("****");
            // Here sbBuffer holds 4 + 4 = 8 chars, so the tail is str from index 8, its last four
            // characters.
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 13) {
            sbBuffer.append(str.substring(0, 5));
            sbBuffer.append("****");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 14) {
            sbBuffer.append(str.substring(0, 6));
            sbBuffer.append("****");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 15) {
            sbBuffer.append(str.substring(0, 6));
            sbBuffer.append("******");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 16) {
            sbBuffer.append(str.substring(0, 6));
            sbBuffer.append("******");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 17) {
            sbBuffer.append(str.substring(0, 6));
            sbBuffer.append("*******");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 18) {
            sbBuffer.append(str.substring(0, 6));
            sbBuffer.append("********");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else if (str.length() == 19) {
            sbBuffer.append(str.substring(0, 6));
            sbBuffer.append("*********");
            sbBuffer.append(str.substring(sbBuffer.length(), str.length()));
        } else {
            sbBuffer.append(str);
        }

        return sbBuffer.toString();
    }

    // 문자열을 Stringbuffer형태로 바꾼후 hex문자열로 바꿔서 hexToBytes()메서드로 byte[]으로 바꿈
    public static byte[] stringToHexBytes(String _sBuffer) {

        StringBuffer sBuffer = new StringBuffer();

        // Each char becomes its code in at least two lowercase hex digits, so "AB" gives "4142"
        // and then bytes 0x41 0x42. A char above 0xFF yields more digits, the pairs then no longer
        // match chars, and an odd total makes hexToBytes throw.
        for (int i = 0; i < _sBuffer.length(); i++) {
            sBuffer.append(String.format("%02x", (int) _sBuffer.charAt(i)));
        }

        return hexToBytes(sBuffer.toString());
    }

    /**
     * Removes spaces, then parses each pair of hex digits, in either case, into one byte, so "0A
     * ff" becomes 0x0A, 0xFF. Empty or all-space input gives an empty array, an odd digit count
     * throws IllegalArgumentException, and a non-hex character makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String _text) {

        if (_text.length() == 0) return new byte[0];

        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(_text, " ", false);
        while (st.hasMoreElements()) {
            sb.append(st.nextElement());
        }

        String text = sb.toString();

        if (text.length() == 0) return new byte[0];

        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Input string must contain an even number of characters: " + text);
        }

        final byte result[] = new byte[text.length() / 2];
        final char enc[] = text.toCharArray();
        for (int i = 0; i < enc.length; i += 2) {
            StringBuilder curr = new StringBuilder(2);
            curr.append(enc[i]).append(enc[i + 1]);
            // Parsing as int and casting keeps values 0x80 to 0xFF as negative bytes with the same
            // bits.
            result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
        }
        return result;
    }

    /**
     * Returns cnt '0' characters, so 3 gives "000"; zero or negative counts give an empty string
     * because the loop never runs.
     */
    public static String zeros(int cnt) {

        String out = "";

        for (int i = 0; i < cnt; i++) {
            out += "0";
        }

        return out;
    }

    /**
     * Copies len bytes from off, decodes them as EUC-KR and trims surrounding spaces and control
     * characters; the range must lie inside the array or arraycopy throws.
     */
    public static String decodeEucKr(byte[] str, int off, int len) {
        byte[] ret = new byte[len];
        System.arraycopy(str, off, ret, 0, len);

        String decoded = null;
        try {
            decoded = new String(ret, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decoded.trim();
    }

    /**
     * Converts a byte array to a String of hexadecimal characters.
     * <p>
     *
     * @param in an array of bytes
     * @return hex string
     */
    public static String bytesToHex(byte[] in) {
        final char[] out = new char[in.length * 2];
        int i = 0;
        for (int ip = 0; ip < in.length; ip++) {
            final int b = in[ip];
            // Shifting then masking with 0x0F drops the sign bits of negative bytes, so (byte)
            // 0xAB gives "AB" and every byte yields exactly two uppercase digits.
            out[i++] = HEX_DIGITS[(b >> 4) & 0x0F];
            out[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(out);
    }
}
