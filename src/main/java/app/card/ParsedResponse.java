/*
 * Builds a card request message from a raw reader record. The constructor first sets the shared
 * defaults through initFrom. It then decodes a length-prefixed Base64 zone, keeps the part before
 * '=' as the masked payer text, and reads the reference number and date sections that follow the
 * zone. After that it adjusts the inherited fields for cancel, password and MUF input and joins
 * them into responseToken, whose length sizes the PaymentMessage stored in session. setTerminal
 * later replaces that session and reuses responseToken, and parseResponse hands replies to the
 * base class before wiping the buffer.
 */
package app.card;

import android.content.Context;
import android.util.Base64;

import com.pridalia.finkiosk.PayActivity;

import transaction.SurchargeCalculator;
import app.kiosk.handler.FieldFormatter;
import app.utils.ByteUtils;
import checksum.Checksum;

import java.util.HashMap;

public final class ParsedResponse extends ResponseBase {

    public final Context context;

    public String payer	;

    public String formatted;

    public ParsedResponse(PayActivity context, boolean isCancel, CardResponse terminal, SurchargeCalculator net, byte[] data, boolean isPwKey, HashMap map ) {
        // Must be assigned before initFrom, because initFrom formats amount.getTotal() and
        // surchargeAmount.
        this.amount		= net;
        this.context = context;

      	initFrom( terminal );

        ByteUtils.readUnsigned( data, 11, 2);
        ByteUtils.bytesToHex( data );

        ByteUtils.readCString(data, 13, 4);
        ByteUtils.readCString(data, 17, 2);
        // Offset 19 holds a two-digit length and the zone starts at 21, so a length of "40" puts
        // startIndex at 61, just past the zone.
        String vZoneLength = ByteUtils.readCString(data, 19, 2);
        String vZone = ByteUtils.readCString(data, 21, Integer.parseInt(vZoneLength));
        int startIndex = 21+Integer.parseInt(vZoneLength);
        String decoded = new String(Base64.decode(vZone, Base64.NO_WRAP));
        // The decoded zone, fitted to 37 characters, is what ends up in gateway further down.
        String fullCheck = FieldFormatter.fitLength( decoded, 37, Checksum.compute( decoded ) );

        // 카드번호는 '=' 앞부분
        int nn = decoded.indexOf("=");
        // The decoded text must contain '='; if it has none, indexOf returns -1 and substring
        // throws.
        this.payer = decoded.substring(0, nn);
        // Digits the reader already hid with 'F' are shown as '*'; otherwise ByteUtils masks the
        // number.
        if (this.payer.contains("F"))
            this.payer = this.payer.replace("F", "*");
        else
            this.payer = ByteUtils.maskCardNumber(this.payer);

        this.payer = ByteUtils.groupByFour( this.payer );

        // After the zone come a 1-char batch id, 2 chars, 4 digits, a 4-digit length and refNo;
        // with a length of 12, startIndex moves on by 23.
        this.batchId = ByteUtils.readCString(data, startIndex, 1);
        ByteUtils.readCString(data, startIndex+1, 2);
        Integer.parseInt(ByteUtils.readCString(data, startIndex+3, 4));
        int len = Integer.parseInt(ByteUtils.readCString(data, startIndex+7, 4));
        String refNo = ByteUtils.readCString(data, startIndex+11, len);
        startIndex += 11 + len;

        len = Integer.parseInt(ByteUtils.readCString(data, startIndex, 4));
        String refDate = ByteUtils.readCString(data, startIndex+4, len);
        new String(Base64.decode(refDate, Base64.NO_WRAP));

        String sz1 = "%04d";
        String sz2 = "%04d";
        // Zero-padded four-digit lengths, so a 12-character refNo gives "0012".
        sz1 = String.format(sz1, refNo.length());
        sz2 = String.format(sz2, refDate.length());

        // track2 and track1 each fill a 16-character slot padded with spaces, followed by the
        // length-prefixed refNo and refDate; the result is fitted to 344 characters.
        this.formatted = terminal.track2 + ByteUtils.spaces(16 - terminal.track2.length())
                + terminal.track1 + ByteUtils.spaces(16 - terminal.track1.length())
                + sz1 + refNo + sz2 + refDate;
        this.formatted = FieldFormatter.fitLength( this.formatted, 344, new StringBuilder(this.formatted) );

        this.gateway = fullCheck;


        // An absent or empty batch id falls back to "S".
        if ( this.batchId == null)
            this.batchId = "S";

        if ( this.batchId.length() == 0 )
            this.batchId = "S";

        // Password-key payments use "01"; otherwise the "00" set by initFrom stays.
        if( isPwKey )			//간편결제-비밀번호
            this.sequenceNo = "01";

        String mGo = "K5";
        String sInst = " ";

        // On cancel, map must be non-null and hold "원승인번호", since it is read before the null check
        // further down; that value is fitted to 12 characters when shorter.
        if (isCancel)            //취소.
        {
            mGo = "K6";
            sInst = "0";
            //취소입력.
            this.readerId = (String) map.get("원승인번호");
            if (this.readerId.length() < 12)
            {
                StringBuilder sb2 = new StringBuilder(this.readerId);
                this.readerId = FieldFormatter.fitLength(this.readerId, 12, sb2);
            }
            this.terminalId = (String) map.get("원승인일자");
            this.hashB = (String) map.get("취소유형");
        }
        if (map != null)
            this.applyMuf((String) map.get("USC_MUF"));

        // A positive surcharge sends the net amount to zoneCode, and otherwise the total goes to
        // statusText.
        this.setFlag(this.amount.surchargeAmount.doubleValue() > 0.0);
        StringBuilder sb2 = new StringBuilder();
        // This concatenation order is the record layout, so reordering it changes the message
        // sent.
        sb2.append(this.cryptoType + this.gateway + this.batchId + this.sequenceNo + this.processCode + this.amountField + this.dateField + this.sessionId + this.readerId + this.terminalId + this.merchantId
                + this.flagA + this.flagB + this.hashA + this.hashB + this.zoneCode + this.statusText + this.secretKey + this.keyCheck + this.tokenValue);
        this.responseToken = sb2.toString();

        this.session = new PaymentMessage(context, sInst, mGo, "KK", this.formatted, terminal, this.responseToken.length(), 0 );
        // Runs last, because every field above is read from data.
        ByteUtils.wipe( data );
    }


    @Override
    public final void clear() {
        // Drops this class's own fields, then the base releases session and amount.
        this.formatted = null;
        this.payer = null;
        super.clear();
    }


    @Override
    public final void setTerminal(CardResponse terminal) {
        // responseToken must still be set, so this cannot follow clear().
        this.terminal = terminal;

        String mInst = "7";
        String mCmd = "K6";
        String sEmpty = "";
        String sType = "KK";

        this.session = new PaymentMessage(context, mInst, mCmd, sType, sEmpty, this.terminal, this.responseToken.length(), 0 );
    }

    @Override
    public final void parseResponse(byte[] bytes) {
        super.parseResponse(bytes);
        ByteUtils.wipe( bytes );
    }
}
