/*
 * Parses a card reader reply into text fields: card number, payload, track 2 and expiry, plus
 * result codes for one layout. The byte constructor copies the requested slice, then reads a
 * header chosen by type followed by three length-prefixed fields, a fixed 2-byte expiry and a
 * 4-byte EMV size. Every offset passes through checkRange first, so a malformed packet raises an
 * exception instead of yielding a partly parsed object.
 */
package app.card;

import app.utils.ByteUtils;
import app.utils.HexTextUtils;

public final class CardResponse {
    public String cardNumber = ByteUtils.spaces(12);
    public String track2 = ByteUtils.spaces(10);
    public String expiry = ByteUtils.spaces(2);
    public String track1 = "";
    public String track3 = "";
    public String extra = "";
    public String payload = "";
    /** The product (POS) number registered with the payment host. */
    public String productNumber = "";
    public String resultCode = "0000";
    public String resultSubCode = "00";
    public int status = 0;

    public void clear() {
        // Only the text fields are nulled; resultCode, resultSubCode and status keep their values,
        // and a garbage collection is then requested.
        productNumber = payload = extra = track3 = track1 = expiry = track2 = cardNumber = null;
        System.gc();
    }

    /**
     * productNumber and status are not copied, so the new object keeps their defaults "" and 0.
     */
    public CardResponse(CardResponse copy) {
        cardNumber = copy.cardNumber;
        track2 = copy.track2;
        expiry = copy.expiry;
        track1 = copy.track1;
        track3 = copy.track3;
        extra = copy.extra;
        payload = copy.payload;
        resultCode = copy.resultCode;
        resultSubCode = copy.resultSubCode;
    }

    // type selects the layout of the header in front of the length-prefixed card info fields.
    public CardResponse(int offset, int length, int type, byte[] buffer) {
        // A null buffer leaves every field at its default, as does any type other than 0, 1 or 2.
        if (buffer != null) {
            // The range check runs before the copy, so a slice past the end of buffer fails with
            // IllegalArgumentException.
            byte[] copy = new byte[checkRange(buffer, offset, length)];
            System.arraycopy(buffer, offset, copy, 0, length);
            if (type == 0) {
                HexTextUtils.bytesToHex(copy);
                // Type 0 header: a 2-byte length at offset 2 gives the size of the result string
                // that starts at offset 4.
                int len2 = ByteUtils.readInt(copy, 2, checkRange(copy, 2, 2));
                String str = HexTextUtils.readCStringRange(copy, 4, checkRange(copy, 4, len2));
                // With len2 = 6 and text "000000", resultCode is "0000" and resultSubCode "00"; a
                // string shorter than four characters makes substring throw.
                resultCode = str.substring(0, 4);
                resultSubCode = str.substring(4);
                int nCardInfoTotalSize = ByteUtils.readInt(copy, 4 + len2, checkRange(copy, 4 + len2, 2));
                // The length-prefixed fields start after the result string and the 2-byte total
                // size; with len2 = 6 the first prefix is at 12 and the card number begins at 14.
                int pos = 4 + len2 + 2;
                // Each length prefix is two bytes of decimal text, so "16" means 16 bytes follow;
                // non-digit text makes Integer.valueOf throw NumberFormatException.
                int tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] cardNumber = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, cardNumber, 0, tmpLen1);
                pos += tmpLen1;
                tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] payload = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, payload, 0, tmpLen1);
                pos += tmpLen1;
                tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] track2 = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, track2, 0, tmpLen1);
                pos += tmpLen1;
                // Expiry is a fixed 2 bytes with no prefix, and the 4-byte EMV size after it must
                // still fit in the packet or checkRange throws.
                byte[] expiry = new byte[checkRange(copy, pos, 2)];
                System.arraycopy(copy, pos, expiry, 0, 2);
                pos += 2;
                int nEMVTagSize = ByteUtils.readInt(copy, pos, checkRange(copy, pos, 4));
                this.cardNumber = HexTextUtils.readCString(cardNumber);
                this.payload = HexTextUtils.readCString(payload);
                this.track2 = HexTextUtils.readCString(track2);
                this.expiry = HexTextUtils.readCString(expiry);

            } else if (1 == type) {
                HexTextUtils.bytesToHex(copy);
                // Type 1 has no result string: the total size sits at offset 4 and the fields
                // begin at 6 in the same order as type 0.
                int nCardInfoTotalSize = ByteUtils.readInt(copy, 4, checkRange(copy, 4, 2));
                int pos = 6;
                int tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] cardNumber = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, cardNumber, 0, tmpLen1);
                pos += tmpLen1;
                tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] payload = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, payload, 0, tmpLen1);
                pos += tmpLen1;
                tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] track2 = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, track2, 0, tmpLen1);
                pos += tmpLen1;
                byte[] expiry = new byte[checkRange(copy, pos, 2)];
                System.arraycopy(copy, pos, expiry, 0, 2);
                pos += 2;
                int nEMVTagSize = ByteUtils.readInt(copy, pos, checkRange(copy, pos, 4));
                this.cardNumber = HexTextUtils.readCString(cardNumber);
                this.payload = HexTextUtils.readCString(payload);
                this.track2 = HexTextUtils.readCString(track2);
                this.expiry = HexTextUtils.readCString(expiry);
            } else if (2 == type) {
                HexTextUtils.bytesToHex(copy);
                // Type 2 has no header, so the first length prefix is at offset 0 and the result
                // codes keep their defaults.
                int pos = 0;
                int tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] cardNumber = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, cardNumber, 0, tmpLen1);
                pos += tmpLen1;
                tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] payload = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, payload, 0, tmpLen1);
                pos += tmpLen1;
                tmpLen1 = Integer.valueOf(HexTextUtils.readCStringRange(copy, pos, checkRange(copy, pos, 2)));
                pos += 2;
                byte[] track2 = new byte[checkRange(copy, pos, tmpLen1)];
                System.arraycopy(copy, pos, track2, 0, tmpLen1);
                pos += tmpLen1;
                byte[] expiry = new byte[checkRange(copy, pos, 2)];
                System.arraycopy(copy, pos, expiry, 0, 2);
                pos += 2;
                int nEMVTagSize = ByteUtils.readInt(copy, pos, checkRange(copy, pos, 4));
                this.cardNumber = HexTextUtils.readCString(cardNumber);
                this.payload = HexTextUtils.readCString(payload);
                this.track2 = HexTextUtils.readCString(track2);
                this.expiry = HexTextUtils.readCString(expiry);
            }
        }
    }

    /**
     * Returns len when the span from pos of len bytes fits in data, else throws; testing len
     * against data.length - pos after bounding pos avoids int overflow of pos + len, e.g. length
     * 10 allows pos 8 with len 2 but not len 3.
     */
    private static int checkRange(byte[] data, int pos, int len) {
        if (pos < 0 || len < 0 || pos > data.length || len > data.length - pos) {
            throw new IllegalArgumentException("card info field exceeds packet size");
        }
        return len;
    }
}
