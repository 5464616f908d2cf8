/*
 * Static helpers that format bytes as uppercase hex, read big-endian unsigned values and
 * zero-terminated strings out of byte buffers, and set a text view's size in pixels. They repeat
 * several ByteUtils routines and keep no state. bytesToHexRange and readCStringRange take an
 * offset and length, while bytesToHex and readCString cover the whole array.
 */
package app.utils;

import android.util.TypedValue;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public abstract class HexTextUtils {

    /**
     * Uppercase digit table indexed by a nibble value from 0 to 15.
     */
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    static {
        new Byte((byte) 0);
    }

    /**
     * Converts a byte array to a String of hexadecimal characters.
     *
     * @param in an array of bytes
     * @return hex string
     */
    public static String bytesToHexRange(byte[] in, int off, int len) {
        // Two output chars for each byte from in[off] to in[off+len-1], so bytes 0x0F 0xA0 give
        // "0FA0"; a range past the array end throws ArrayIndexOutOfBoundsException.
        final char[] out = new char[len * 2];
        int i = 0;
        for (int ip = off; ip < (off + len); ip++) {
            final int b = in[ip];
            out[i++] = HEX_DIGITS[(b >> 4) & 0x0F];
            out[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(out);
    }

    /**
     * Converts a byte array to a String of hexadecimal characters.
     *
     * @param in an array of bytes
     * @return hex string
     */
    public static String bytesToHex(byte[] in) {
        final char[] out = new char[in.length * 2];
        int i = 0;
        for (int ip = 0; ip < in.length; ip++) {
            final int b = in[ip];
            out[i++] = HEX_DIGITS[(b >> 4) & 0x0F];
            out[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(out);
    }

    /**
     * Same big-endian fold as ByteUtils.readUnsigned: bytes 0x01 0x00 give 256, and more than four
     * bytes lose the earliest ones.
     */
    public static int readUnsigned(byte[] src, int off, int len) {
        int value = 0;
        final int end = off + len;
        for (int i = off; i < end; i++) {
            value = (value << 8) | ((int) src[i] & 0xFF);
        }
        return value;
    }

    /**
     * Stops at the first zero byte or after len bytes; bytes from 0x80 upward sign-extend to chars
     * U+FF80 and above.
     */
    public static String readCStringRange(byte[] src, int off, int len) {
        int size = 0;
        final int maxLen = off + len;
        int index = off;
        while (index < maxLen && src[index] != 0) {
            index++;
            size++;
        }
        char[] chars = new char[size];
        index = off + size;
        for (int i = off, j = 0; i < index; ++i, ++j) chars[j] = (char) src[i];
        return new String(chars);
    }

    /**
     * Reads from index 0 to the first zero byte, or the whole array when it has none; an empty
     * array gives an empty string.
     */
    public static String readCString(byte[] src) {
        int len = src.length;
        int size = 0;
        int index = 0;
        while (index < len && src[index] != 0) {
            index++;
            size++;
        }
        char[] chars = new char[size];
        index = size;
        for (int i = 0, j = 0; i < index; ++i, ++j) chars[j] = (char) src[i];
        return new String(chars);
    }

    /**
     * Sets the size in raw pixels, so no scaled-pixel adjustment applies; a null view is left
     * unchanged.
     */
    public static void setTextSizeCompat(TextView textView, float size) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return;
        }
        if (textView instanceof Button) {
            ((Button) textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return;
        }
        if (textView instanceof RadioButton) {
            ((RadioButton) textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
