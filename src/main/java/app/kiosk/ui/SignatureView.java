/*
 * Wraps a SignView with confirm and cancel buttons and turns its drawing into a string through the
 * iPos native call. convertSignature first scans a scaled copy for any ink. It then builds a
 * 1086-byte buffer, with pixel words from offset 62 and fixed bytes before them, and hands it over
 * together with signData. The other methods only pass the bitmap through or attach click
 * listeners. signView must be set before convertSignature or getSignBitmap runs, since both call
 * it without a null check.
 */
package app.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.pridalia.finkiosk.view.SignView;

import fdk.jni.iPos;

@SuppressLint("ViewConstructor")
public final class SignatureView extends FrameLayout {
    /**
     * Clicks reach only the listeners given through the two setters below.
     */
    public Button confirmButton;
    public Button cancelButton;
    /**
     * Supplies both the drawn bitmap and the colour every scaled pixel is compared against.
     */
    public SignView signView;

    public SignatureView(@NonNull Context context) {
        super(context);
    }

    // Returns "" for an empty signature; otherwise packs it into a 128x64 1-bit BMP
    // (background pixels set) and lets the native encoder convert it.
    public final String convertSignature(String signData) {
        Bitmap bitmap = signView.getSign();
        // Read once; every pixel test below is an exact int comparison with this colour value,
        // alpha included.
        int background = signView.getBackgroundColor();
        // Filtering is on, so edge pixels may be blends of stroke and background; since they no
        // longer match exactly, they count as ink.
        Bitmap bmpConvert = Bitmap.createScaledBitmap(bitmap, 128, 64, true);

        // Scans row by row. h advances inside the innermost loop, eight columns per pass of the
        // middle loop, so each of the 128 x 64 pixels is tested at most once.
        for (int length = 0; length < 64; length++) {
            int h = 0;
            while (h < 128) {
                int bit = 0;
                while (bit < 8) {
                    // The first ink pixel found ends the scan: the whole image is encoded right
                    // here and the method returns from inside the loops.
                    if (bmpConvert.getPixel(h, length) != background) {
                        // One-element array used as the output slot for the native call.
                        String[] signDscData = new String[1];
                        iPos ppos = new iPos();
                        // A second scaled copy made with the same size and filter setting as
                        // bmpConvert.
                        Bitmap bmpConvert2 = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
                        // At 32 pixels per int, 256 ints hold exactly 128 x 64 = 8192 pixels, four
                        // ints per row.
                        int[] imgbit = new int[256];
                        // idx is the current int and w the pixel's position within it; w is reused
                        // later as the byte offset into arrData.
                        int idx = 0;
                        int w = 0;

                        // Writes the bottom row first, then works upward, left to right within
                        // each row.
                        for (int writey = bmpConvert2.getHeight() - 1; writey >= 0; --writey) {
                            for (int writex = 0; writex < bmpConvert2.getWidth(); ++writex) {
                                int color;
                                // Moves to the next int after 32 pixels. With 128-pixel rows this
                                // happens every 32 columns, so no int spans two rows.
                                if (w == 32) {
                                    ++idx;
                                    w = 0;
                                }

                                // Reads the colour again from the second copy, in this bottom-up
                                // order.
                                color = bmpConvert2.getPixel(writex, writey);
                                // Position w sets bit 31 - w, so the leftmost pixel of each group
                                // of 32 lands in the most significant bit, and ink pixels leave
                                // their bit clear.
                                switch(w) {
                                    case 0:
                                        // Integer.MIN_VALUE is bit 31 alone, so a background pixel
                                        // here makes the int negative; the >>> shift in the
                                        // packing loop keeps byte0 in 0..255 before the cast.
                                        if (color == background) {
                                            imgbit[idx] |= Integer.MIN_VALUE;
                                        }
                                        break;
                                    case 1:
                                        if (color == background) {
                                            imgbit[idx] |= 1073741824;
                                        }
                                        break;
                                    case 2:
                                        if (color == background) {
                                            imgbit[idx] |= 536870912;
                                        }
                                        break;
                                    case 3:
                                        if (color == background) {
                                            imgbit[idx] |= 268435456;
                                        }
                                        break;
                                    case 4:
                                        if (color == background) {
                                            imgbit[idx] |= 134217728;
                                        }
                                        break;
                                    case 5:
                                        if (color == background) {
                                            imgbit[idx] |= 67108864;
                                        }
                                        break;
                                    case 6:
                                        if (color == background) {
                                            imgbit[idx] |= 33554432;
                                        }
                                        break;
                                    case 7:
                                        if (color == background) {
                                            imgbit[idx] |= 16777216;
                                        }
                                        break;
                                    // Case 8 starts the second byte: bit 23 becomes the top bit of
                                    // byte1 after packing.
                                    case 8:
                                        if (color == background) {
                                            imgbit[idx] |= 8388608;
                                        }
                                        break;
                                    case 9:
                                        if (color == background) {
                                            imgbit[idx] |= 4194304;
                                        }
                                        break;
                                    case 10:
                                        if (color == background) {
                                            imgbit[idx] |= 2097152;
                                        }
                                        break;
                                    case 11:
                                        if (color == background) {
                                            imgbit[idx] |= 1048576;
                                        }
                                        break;
                                    case 12:
                                        if (color == background) {
                                            imgbit[idx] |= 524288;
                                        }
                                        break;
                                    case 13:
                                        if (color == background) {
                                            imgbit[idx] |= 262144;
                                        }
                                        break;
                                    case 14:
                                        if (color == background) {
                                            imgbit[idx] |= 131072;
                                        }
                                        break;
                                    case 15:
                                        if (color == background) {
                                            imgbit[idx] |= 65536;
                                        }
                                        break;
                                    // Case 16, bit 15, becomes the top bit of byte2.
                                    case 16:
                                        if (color == background) {
                                            imgbit[idx] |= 32768;
                                        }
                                        break;
                                    case 17:
                                        if (color == background) {
                                            imgbit[idx] |= 16384;
                                        }
                                        break;
                                    case 18:
                                        if (color == background) {
                                            imgbit[idx] |= 8192;
                                        }
                                        break;
                                    case 19:
                                        if (color == background) {
                                            imgbit[idx] |= 4096;
                                        }
                                        break;
                                    case 20:
                                        if (color == background) {
                                            imgbit[idx] |= 2048;
                                        }
                                        break;
                                    case 21:
                                        if (color == background) {
                                            imgbit[idx] |= 1024;
                                        }
                                        break;
                                    case 22:
                                        if (color == background) {
                                            imgbit[idx] |= 512;
                                        }
                                        break;
                                    case 23:
                                        if (color == background) {
                                            imgbit[idx] |= 256;
                                        }
                                        break;
                                    // Case 24, bit 7, becomes the top bit of the last byte.
                                    case 24:
                                        if (color == background) {
                                            imgbit[idx] |= 128;
                                        }
                                        break;
                                    case 25:
                                        if (color == background) {
                                            imgbit[idx] |= 64;
                                        }
                                        break;
                                    case 26:
                                        if (color == background) {
                                            imgbit[idx] |= 32;
                                        }
                                        break;
                                    case 27:
                                        if (color == background) {
                                            imgbit[idx] |= 16;
                                        }
                                        break;
                                    case 28:
                                        if (color == background) {
                                            imgbit[idx] |= 8;
                                        }
                                        break;
                                    case 29:
                                        if (color == background) {
                                            imgbit[idx] |= 4;
                                        }
                                        break;
                                    case 30:
                                        if (color == background) {
                                            imgbit[idx] |= 2;
                                        }
                                        break;
                                    case 31:
                                        // Bit 0 holds the 32nd pixel of the group and ends up as
                                        // the lowest bit of the fourth byte.
                                        if (color == background) {
                                            imgbit[idx] |= 1;
                                        }
                                }

                                // Example: the bottom-row pixel at x = 37 is pixel 37 of the
                                // sequence, so idx 1, w 5 and bit 26. Packing puts it in
                                // arrData[66] as mask 0x04.
                                ++w;
                            }
                        }

                        // 62 bytes ahead of 256 ints x 4 bytes = 1024 pixel bytes gives 1086.
                        byte[] arrData = new byte[1086];
                        // Pixel bytes start at offset 62, after the fixed range filled below.
                        w = 62;

                        for (int i = 0; i < imgbit.length; ++i) {
                            int info1Bit = imgbit[i];
                            // Each int is split most significant byte first. The masks select the
                            // top three bytes, and >>> avoids sign extension for the top one.
                            byte byte0 = (byte)((info1Bit & -16777216) >>> 24);
                            byte byte1 = (byte)((info1Bit & 16711680) >>> 16);
                            byte byte2 = (byte)((info1Bit & 65280) >>> 8);
                            byte[] banColor = new byte[]{byte0, byte1, byte2, (byte)(info1Bit & 255)};
                            // Copies four bytes and advances the offset, so int i lands at 62 +
                            // 4i; the last one, i = 255, fills bytes 1082 to 1085.
                            System.arraycopy(banColor, 0, arrData, w, banColor.length);
                            w += banColor.length;
                        }

                        // These fixed bytes are written after the pixel loop, which starts at
                        // offset 62, so the two ranges never overlap, and the values never depend
                        // on the drawing.
                        arrData[0] = 66;
                        arrData[1] = 77;
                        arrData[2] = 62;
                        arrData[3] = 4;
                        arrData[4] = 0;
                        arrData[5] = 0;
                        arrData[6] = 0;
                        arrData[7] = 0;
                        arrData[8] = 0;
                        arrData[9] = 0;
                        arrData[10] = 62;
                        arrData[11] = 0;
                        arrData[12] = 0;
                        arrData[13] = 0;
                        arrData[14] = 40;
                        arrData[15] = 0;
                        arrData[16] = 0;
                        arrData[17] = 0;
                        arrData[18] = -128;
                        arrData[19] = 0;
                        arrData[20] = 0;
                        arrData[21] = 0;
                        arrData[22] = 64;
                        arrData[23] = 0;
                        arrData[24] = 0;
                        arrData[25] = 0;
                        arrData[26] = 1;
                        arrData[27] = 0;
                        arrData[28] = 1;
                        arrData[29] = 0;
                        arrData[30] = 0;
                        arrData[31] = 0;
                        arrData[32] = 0;
                        arrData[33] = 0;
                        arrData[34] = 0;
                        arrData[35] = 4;
                        arrData[36] = 0;
                        arrData[37] = 0;
                        arrData[38] = 0;
                        arrData[39] = 0;
                        arrData[40] = 0;
                        arrData[41] = 0;
                        arrData[42] = 0;
                        arrData[43] = 0;
                        arrData[44] = 0;
                        arrData[45] = 0;
                        arrData[46] = 0;
                        arrData[47] = 0;
                        arrData[48] = 0;
                        arrData[49] = 0;
                        arrData[50] = 0;
                        arrData[51] = 0;
                        arrData[52] = 0;
                        arrData[53] = 0;
                        arrData[54] = 0;
                        arrData[55] = 0;
                        arrData[56] = 0;
                        arrData[57] = 0;
                        arrData[58] = -1;
                        arrData[59] = -1;
                        arrData[60] = -1;
                        arrData[61] = 0;
                        // Apart from this argument, the method does not read signData; whatever
                        // the call stores in signDscData[0] becomes the result.
                        ppos.SIGNBMPDataToDSCData(arrData, signData, signDscData);
                        String signDscDataStr = signDscData[0];
                        // If the call stores nothing, the slot still holds null and null is
                        // returned, not "".
                        return signDscDataStr;
                    }

                    // Both counters move together, so the middle loop's h < 128 test ends the row
                    // after 16 passes of eight.
                    ++bit;
                    ++h;
                }
            }
        }

        // Reached only when all 8192 scaled pixels equal the background colour.
        return "";
    }

    /**
     * Returns what signView.getSign() returns, unscaled; convertSignature does its own scaling.
     */
    public Bitmap getSignBitmap() {
       return signView.getSign();

    }

    /**
     * Each of these setters replaces the single listener on its button.
     */
    public void setCancelListner(final OnClickListener clickListner) {
        cancelButton.setOnClickListener(clickListner);
    }

    public void setConfirmListner(final OnClickListener clickListner) {
        confirmButton.setOnClickListener(clickListner);
    }
}
