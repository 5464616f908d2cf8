/*
 * Builds a card approval or cancellation request as one fixed-width text record, either from a
 * reference number (variant 1) or by parsing a raw IC card record of fixed and length-prefixed
 * sections (variant 0). Each constructor fills the inherited fields, joins them with
 * buildBaseMessage or buildFullMessage into fullRecord, and creates a PaymentMessage sized to that
 * record's length. setTerminal later swaps in a new CardResponse and rebuilds the session with the
 * builder matching the variant. parseResponse runs the superclass parsing, decodes EUC-KR text
 * ranges at fixed offsets and then wipes the buffer.
 */
package app.card;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.kiosk.handler.FieldFormatter;
import app.utils.ByteUtils;
import checksum.Checksum;
import app.utils.HexTextUtils;
import format.NumberFormatter;
import com.pridalia.finkiosk.PayActivity;
import transaction.SurchargeCalculator;

import java.util.HashMap;

/**
 * Card approval request built either from a reference number (variant 1) or from a raw IC card
 * record (variant 0). The variant picks the record layout used in setTerminal and parseResponse.
 */
public final class IcCardRequest extends PaymentBase {

    // 0: built from IC card data, 1: built from a reference number
    public final int variant;
    /**
     * Kept so that setTerminal can create a new PaymentMessage after construction.
     */
    public final Context context;
    /**
     * In variant 1 this is the caller's reference number; in variant 0 it is replaced by a
     * 344-character block of track, host info and auth fields, which is also passed to
     * PaymentMessage. clear sets it to null.
     */
    public String refNo;

    /**
     * When isCancel is true, reversalData is read before any null check, so it must be non-null
     * and hold both the original number and date entries.
     */
    public IcCardRequest(PayActivity context, boolean isCancel, CardResponse terminal,
                         SurchargeCalculator amount, String refNo, HashMap reversalData) {
        this.variant = 1;
        this.context = context;
        this.amount = amount;
        this.refNo = refNo;
        this.prefixCode = "";
        this.resultText = "";
        this.acquirer = "";
        this.statusLine = "";
        this.approvalCode = "";
        this.responseCode = "";

        this.terminal = terminal;
        // The padded forms fill ten-character slots: amountText gets the total and totalText gets
        // the surcharge.
        String totalStr = NumberFormatter.format(amount.getTotal().doubleValue(), "##########");
        String surchargeStr = NumberFormatter.format(this.amount.surchargeAmount.doubleValue(), "##########");
        this.amount.surchargeAmount.doubleValue();

        this.prefixCode = "00";
        this.merchantCode = "410";
        this.amountText = NumberFormatter.pad(totalStr, "0000000000");
        // Every filler below has a fixed width (modeField is 16 characters: 4 spaces, "ZP", 10
        // spaces), so changing any width shifts all later fields in the record.
        this.token10 = ByteUtils.zeros(10);
        this.totalText = NumberFormatter.pad(surchargeStr, "0000000000");
        this.refNumber = ByteUtils.spaces(12);
        this.dateText = ByteUtils.spaces(6);
        this.checkDigits = ByteUtils.spaces(2);
        this.hash16 = ByteUtils.spaces(16);
        this.sequence = ByteUtils.spaces(4);
        this.flag = ByteUtils.spaces(1);
        this.idNumber = ByteUtils.spaces(10);
        this.tag8 = ByteUtils.spaces(8);
        this.code4 = ByteUtils.spaces(4);
        this.data64 = ByteUtils.spaces(64);
        this.modeField = ByteUtils.spaces(4) + "ZP" + ByteUtils.spaces(10);
        this.random40 = ByteUtils.spaces(40);
        this.random5 = ByteUtils.spaces(5);
        initCodes();
        this.random4a = ByteUtils.spaces(4);
        this.random4b = ByteUtils.spaces(4);
        // Approval hashes refNo joined with "="; cancel instead uses "REFNO" + refNo + "=", so
        // refNo "1234" gives "REFNO1234=". Both results are fitted to 37 characters.
        String header = Checksum.concat(refNo, "=");
        if (isCancel) {
            String reqData = "REFNO" + this.refNo + "=";
            this.encodedData = FieldFormatter.fitLength(reqData, 37, Checksum.compute(reqData));
        } else {
            this.encodedData = FieldFormatter.fitLength(header, 37, Checksum.compute(header));
        }

        this.typeCode = "B";

        String headerChk;
        String msgCode;
        if (isCancel) {
            // An original number shorter than 12 characters is passed through fitLength to fill
            // the 12-character refNumber slot.
            String refNo80 = (String) reversalData.get("원승인번호");
            if (refNo80.length() < 12) {
                refNo80 = FieldFormatter.fitLength(refNo80, 12, new StringBuilder().append(refNo80));
            }
            this.refNumber = refNo80;
            this.dateText = (String) reversalData.get("원승인일자");
            // Cancel sends message code D2 with header character "0"; approval sends D1 with a
            // space.
            msgCode = "D2";
            headerChk = "0";
        } else {
            msgCode = "D1";
            headerChk = " ";
        }

        // USC_MUF is applied for both approval and cancel whenever reversal data is given.
        if (reversalData != null) {
            applyUscMuf((String) reversalData.get("USC_MUF"));
        }

        // Built last, because the session needs the length of the complete record.
        this.fullRecord = buildBaseMessage();
        this.session = new PaymentMessage(context, headerChk, msgCode, "CC", "",
                terminal, this.fullRecord.length(), Integer.MAX_VALUE);
    }

    /**
     * Parses rawData by position. Bytes 19-20 hold a decimal length L, and the type code sits at
     * 21+L. The host info length is at 28+L and the host info at 32+L. For example, L = 37 puts
     * the type code at 58 and the host info at 69. A length field that is not all digits makes
     * Integer.parseInt throw.
     */
    public IcCardRequest(PayActivity context, boolean isCancel, boolean unused, CardResponse terminal,
                         SurchargeCalculator amount, int serviceMode, byte[] rawData, HashMap reversalData) {
        this.variant = 0;
        String simpleName = IcCardRequest.class.getSimpleName();
        this.amount = amount;
        // serviceMode is stored as retryCount.
        this.retryCount = serviceMode;
        this.terminal = terminal;
        this.context = context;

        loadFromBytes(rawData);
        HexTextUtils.readUnsigned(rawData, 11, 2);
        HexTextUtils.bytesToHex(rawData);

        HexTextUtils.readCStringRange(rawData, 13, 4);
        HexTextUtils.readCStringRange(rawData, 17, 2);
        int recordLen = Integer.parseInt(HexTextUtils.readCStringRange(rawData, 19, 2));
        HexTextUtils.readCStringRange(rawData, 21, recordLen);

        this.typeCode = HexTextUtils.readCStringRange(rawData, 21 + recordLen, 1);
        HexTextUtils.readCStringRange(rawData, 22 + recordLen, 2);
        Integer.parseInt(HexTextUtils.readCStringRange(rawData, 24 + recordLen, 4));
        int hostInfoLength = Integer.parseInt(HexTextUtils.readCStringRange(rawData, 28 + recordLen, 4));
        int offset = 32 + recordLen;
        this.hostInfo = HexTextUtils.readCStringRange(rawData, offset, hostInfoLength);

        offset += hostInfoLength;
        // The auth, and then two skipped sections, each start with a four-digit ASCII length;
        // offset advances by 4 plus that length every time.
        int authLength = Integer.parseInt(HexTextUtils.readCStringRange(rawData, offset, 4));
        offset += 4;
        String authText = HexTextUtils.readCStringRange(rawData, offset, authLength);

        new String(Base64.decode(authText, Base64.NO_WRAP));
        // authCode keeps the Base64 text exactly as read, not the decoded bytes.
        this.authCode = authText;
        offset += authLength;

        int skipLength = Integer.parseInt(HexTextUtils.readCStringRange(rawData, offset, 4));
        offset += 4;
        HexTextUtils.readCStringRange(rawData, offset, skipLength);

        offset += skipLength;
        skipLength = Integer.parseInt(HexTextUtils.readCStringRange(rawData, offset, 4));
        offset += 4;
        HexTextUtils.readCStringRange(rawData, offset, skipLength);

        offset += skipLength;
        // A two-byte unsigned count follows; rawBytes copies that many bytes starting just after
        // it, and arraycopy throws if rawData is shorter.
        int extraCount = HexTextUtils.readUnsigned(rawData, offset, 2);
        this.rawBytes = new byte[extraCount];
        System.arraycopy(rawData, offset + 2, this.rawBytes, 0, extraCount);

        HexTextUtils.readCStringRange(rawData, offset + 2, 4);
        HexTextUtils.readCStringRange(rawData, offset + 6, 1);
        HexTextUtils.readCStringRange(rawData, offset + 7, 1);
        HexTextUtils.readCStringRange(rawData, offset + 8, 1);
        HexTextUtils.readCStringRange(rawData, offset + 9, 1);
        HexTextUtils.readCStringRange(rawData, offset + 22, 10);
        HexTextUtils.readCStringRange(rawData, offset + 32, 16);

        // Offsets from here on are relative to the count's position; bytes 10 to 21 past it are
        // not read.
        this.extraA = HexTextUtils.readCStringRange(rawData, offset + 48, 12);
        this.extraB = HexTextUtils.readCStringRange(rawData, offset + 60, 2);

        // An empty read is turned into one space so the field keeps its one-character width.
        this.extraC = HexTextUtils.readCStringRange(rawData, offset + 62, 1);
        if (this.extraC.isEmpty()) {
            this.extraC = ByteUtils.spaces(1);
        }

        this.extraD = HexTextUtils.readCStringRange(rawData, offset + 63, 2);
        this.encodedDescriptor = HexTextUtils.readCStringRange(rawData, offset + 65, 16);
        this.extraE = HexTextUtils.readCStringRange(rawData, offset + 81, 1);

        // These nineteen reads cover 224 bytes, from offset+82 up to offset+306.
        String extF1 = HexTextUtils.readCStringRange(rawData, offset + 82, 64);
        String extF2 = HexTextUtils.readCStringRange(rawData, offset + 146, 32);
        String extF3 = HexTextUtils.readCStringRange(rawData, offset + 178, 40);
        String extFld1 = HexTextUtils.readCStringRange(rawData, offset + 218, 16);
        String extFld2 = HexTextUtils.readCStringRange(rawData, offset + 234, 2);

        String extFld3 = HexTextUtils.readCStringRange(rawData, offset + 236, 8);
        String extFld4 = HexTextUtils.readCStringRange(rawData, offset + 244, 4);
        String extFld5 = HexTextUtils.readCStringRange(rawData, offset + 248, 10);
        String extFld6 = HexTextUtils.readCStringRange(rawData, offset + 258, 6);
        String extFld7 = HexTextUtils.readCStringRange(rawData, offset + 264, 2);

        String extFld8 = HexTextUtils.readCStringRange(rawData, offset + 266, 4);
        String extFld9 = HexTextUtils.readCStringRange(rawData, offset + 270, 6);
        String extFld0 = HexTextUtils.readCStringRange(rawData, offset + 276, 6);
        String extFldA = HexTextUtils.readCStringRange(rawData, offset + 282, 2);

        String extFldB = HexTextUtils.readCStringRange(rawData, offset + 284, 8);
        String extFldC = HexTextUtils.readCStringRange(rawData, offset + 292, 2);
        String extFldD = HexTextUtils.readCStringRange(rawData, offset + 294, 4);
        String extFldE = HexTextUtils.readCStringRange(rawData, offset + 298, 4);
        String extFldF = HexTextUtils.readCStringRange(rawData, offset + 302, 4);
        offset += 306;

        // Eight trailer bytes are read only when extraB is "04"; otherwise eight spaces stand in,
        // so extraF always ends with eight characters.
        String trailerTag = this.extraB.equals("04")
                ? HexTextUtils.readCStringRange(rawData, offset, 8)
                : ByteUtils.spaces(8);

        // extraF joins the descriptor fields in the order they were read, with the trailer last.
        StringBuilder builder = new StringBuilder();
        builder.append(this.extraD);
        builder.append(this.encodedDescriptor);
        FieldFormatter.append(builder, this.extraE, extF1, extF2, extF3);
        FieldFormatter.append(builder, extFld1, extFld2, extFld3, extFld4);
        FieldFormatter.append(builder, extFld5, extFld6, extFld7, extFld8);
        FieldFormatter.append(builder, extFld9, extFld0, extFldA, extFldB);
        FieldFormatter.append(builder, extFldC, extFldD, extFldE, extFldF);
        this.extraF = builder.append(trailerTag).toString();
        this.extraG = ByteUtils.spaces(24);

        new String();
        // Four-digit zero-padded lengths; a 57-character host info gives "0057".
        String hostInfoLen = String.format("%04d", this.hostInfo.length());
        new String();
        String authLen = String.format("%04d", authCode.length());

        // track2 and track1 are each padded with spaces to 16 characters, so "12345" gets 11
        // spaces. The whole block is then fitted to 344 characters.
        this.refNo = terminal.track2 + ByteUtils.spaces(16 - terminal.track2.length())
                + terminal.track1 + ByteUtils.spaces(16 - terminal.track1.length())
                + hostInfoLen + this.hostInfo + authLen + authCode;
        this.refNo = FieldFormatter.fitLength(this.refNo, 344, new StringBuilder().append(this.refNo));

        String reversalCode;
        if (isCancel) {
            String refNo12 = (String) reversalData.get("원승인번호");
            if (refNo12.length() < 12) {
                refNo12 = FieldFormatter.fitLength(refNo12, 12, new StringBuilder().append(refNo12));
            }
            this.refNumber = refNo12;
            this.dateText = (String) reversalData.get("원승인일자");
            // On cancel, separator comes from reversalData and becomes the PaymentMessage header
            // character. On approval, separator keeps whatever value it already had.
            this.separator = (String) reversalData.get("취소유형");
            reversalCode = "S2";
        } else {
            reversalCode = "S1";
        }

        if (reversalData != null) {
            applyUscMuf((String) reversalData.get("USC_MUF"));
        }

        // The full message is the base fields plus extraA, extraB, extraC, extraF and extraG; its
        // length is logged and given to the session.
        this.fullRecord = buildFullMessage();
        Log.d(simpleName, "IC카드 승인전문 길이 : " + this.fullRecord.length());
        this.session = new PaymentMessage(context, this.separator, reversalCode, "CC",
                this.refNo, terminal, this.fullRecord.length(), 0);

        // Every field has been copied out by now, so nothing may read rawData after this point.
        ByteUtils.wipe(rawData);
        ByteUtils.wipe(rawData);
    }

    /**
     * Joins 24 fields in a fixed order that defines the record layout. A null field would appear
     * as the text "null" and change the length.
     */
    public String buildBaseMessage() {
        return this.encodedData + this.typeCode
                + this.prefixCode + this.merchantCode + this.amountText + this.token10
                + this.totalText + this.refNumber + this.dateText + this.checkDigits
                + this.hash16 + this.sequence + this.flag + this.idNumber + this.tag8
                + this.code4 + this.data64 + this.modeField + this.random40 + this.random5
                + this.amountHash + this.randomDigits8 + this.random4a + this.random4b;
    }

    /**
     * Same prefix as buildBaseMessage, followed by the five variant-0 extension fields.
     */
    public String buildFullMessage() {
        return this.encodedData + this.typeCode
                + this.prefixCode + this.merchantCode + this.amountText + this.token10
                + this.totalText + this.refNumber + this.dateText + this.checkDigits
                + this.hash16 + this.sequence + this.flag + this.idNumber + this.tag8
                + this.code4 + this.data64 + this.modeField + this.random40 + this.random5
                + this.amountHash + this.randomDigits8 + this.random4a + this.random4b
                + this.extraA + this.extraB + this.extraC + this.extraF + this.extraG;
    }

    /**
     * Both branches use header "7" and an empty reference. Variant 0 uses code S2 and the full
     * message length; other variants use D2 and the base length.
     */
    @Override
    public final void setTerminal(CardResponse terminal) {
        switch (this.variant) {
            case 0: {
                this.terminal = terminal;
                String header = buildFullMessage();
                this.session = new PaymentMessage(this.context, "7", "S2", "CC", "",
                        this.terminal, header.length(), 0);
                return;
            }
            default: {
                this.terminal = terminal;
                String header = buildBaseMessage();
                this.session = new PaymentMessage(this.context, "7", "D2", "CC", "",
                        this.terminal, header.length(), Integer.MAX_VALUE);
                return;
            }
        }
    }

    /**
     * Variant 0 decodes four contiguous ranges from byte 1719 to 2271, but only when the terminal
     * code is "0000" and data is longer than 1720 bytes. Other variants always decode four 28-byte
     * ranges starting at 1586. Both wipe data afterwards.
     */
    @Override
    public final void parseResponse(byte[] data) {
        switch (this.variant) {
            case 0:
                super.parseResponse(data);
                if (((String) this.session.terminalCode).equals("0000") && data.length > 1720) {
                    ByteUtils.decodeEucKr(data, 1719, 2);
                    ByteUtils.decodeEucKr(data, 1721, 8);
                    ByteUtils.decodeEucKr(data, 1729, 32);
                    ByteUtils.decodeEucKr(data, 1761, 510);
                }
                ByteUtils.wipe(data);
                return;
            default:
                super.parseResponse(data);
                ByteUtils.decodeEucKr(data, 1586, 28);
                ByteUtils.decodeEucKr(data, 1614, 28);
                ByteUtils.decodeEucKr(data, 1642, 28);
                ByteUtils.decodeEucKr(data, 1670, 28);
                ByteUtils.wipe(data);
                return;
        }
    }

    /**
     * refNo is cleared here because it belongs to this class; the superclass then clears its own
     * fields.
     */
    @Override
    public final void clear() {
        this.refNo = null;
        super.clear();
    }
}
