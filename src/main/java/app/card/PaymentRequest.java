/*
 * Builds a card payment request record. The constructor fills the fixed-width PaymentBase fields
 * from the amount and marks the mode field "PW" or "PA". It then derives encodedData from
 * encodedData2 plus '=', adds the original approval number and date on cancel and any USC_MUF
 * value, and passes buildRecord's length into a new PaymentMessage. setTerminal rebuilds the
 * record and session with command "DF", and parseResponse lets PaymentBase decode the reply before
 * reading four 28-byte reserved fields and wiping the buffer.
 */
package app.card;

import android.content.Context;

import com.pridalia.finkiosk.PayActivity;

import transaction.SurchargeCalculator;
import app.kiosk.handler.FieldFormatter;
import app.utils.ByteUtils;
import format.NumberFormatter;
import checksum.Checksum;

import java.util.HashMap;

public final class PaymentRequest extends PaymentBase {

    public final Context context ;

    /**
     * Raw input joined with "=" to form the 37-character encodedData.
     */
    public String encodedData2;
    public String reserved1;
    public String reserved2;
    public String reserved3;
    public String reserved4;

    public PaymentRequest(
            PayActivity context,
            boolean isCancel,		//for cancel
            CardResponse terminal,
            SurchargeCalculator net,
            String encodedData2,
            boolean isPwKey, HashMap map )
    {
        this.context = context;

        this.amount = net;
        this.encodedData2 = encodedData2;

        this.prefixCode = "";
        this.resultText = "";
        this.acquirer= "";
        this.statusLine = "";
        this.approvalCode= "";
        this.responseCode= "";

        this.terminal = terminal;

        // Totals are formatted without decimals and then padded to the width of a ten-zero
        // template.
        String sPayment = NumberFormatter.format(amount.getTotal().doubleValue(), "##########");
        String sTDisc = NumberFormatter.format(amount.surchargeAmount.doubleValue(), "##########");

        amount.surchargeAmount.doubleValue();

        this.prefixCode = "00";
        this.merchantCode = "410";
        this.amountText = NumberFormatter.pad(sPayment , "0000000000");
        this.token10 = ByteUtils.zeros(10);
        this.totalText = NumberFormatter.pad(sTDisc, "0000000000");
        this.refNumber = ByteUtils.spaces(12);	//공백
        this.dateText = ByteUtils.spaces(6);
        this.checkDigits = ByteUtils.spaces(2);
        this.hash16 = ByteUtils.spaces(16);
        this.sequence = ByteUtils.spaces(4);
        this.flag = ByteUtils.spaces(1);
        this.idNumber = ByteUtils.spaces(10);
        this.tag8 = ByteUtils.spaces(8);
        this.code4 = ByteUtils.spaces(4);
        this.data64 = ByteUtils.spaces(64);

        // The mode field is 16 characters wide: 4 spaces, "PW" or "PA", then 10 spaces.
        String f = isPwKey ? "PW" : "PA";
        modeField = new StringBuilder().append(ByteUtils.spaces( 4)).append(f).append(ByteUtils.spaces(10)).toString();

        this.random40 = ByteUtils.spaces(40);
        this.random5 = ByteUtils.spaces(5);
        // Needs amount already set; it fills amountHash and randomDigits8, which buildRecord
        // reads.
        this.initCodes();

        this.random4a = ByteUtils.spaces(4);
        this.random4b = ByteUtils.spaces(4);


        String UrlData = Checksum.concat( encodedData2, "=" );
        String sEncoded = FieldFormatter.fitLength( UrlData, 37, Checksum.compute(UrlData) );

        this.encodedData = sEncoded;

        // Set after the shared defaults so it replaces the "0" that loadFromBytes-style setup
        // would use.
        typeCode = "B";


        String sInst = " ";
        String mGo = "DE";

        // Cancel switches the command to "DF" and sInst to "0"; map must then be non-null and hold
        // "원승인번호", or the length check throws.
        if( isCancel)			//취소.
        {
            mGo = "DF";
            sInst = "0";

            //취소입력.
            this.refNumber = (String) map.get( "원승인번호" );

            String tempBasic = this.refNumber;
            if( tempBasic.length() <  12 )
            {
                StringBuilder sb = new StringBuilder( tempBasic );
                tempBasic = FieldFormatter.fitLength( tempBasic, 12, sb );
                this.refNumber = tempBasic;
            }


            this.dateText = (String) map.get( "원승인일자" );
        }
        // A MUF of at least 4 characters puts its first 4 in code4 and up to 64 following
        // characters, space-padded, in data64.
        if( map != null )
            this.applyUscMuf( (String) map.get("USC_MUF") );

        // Built only after every field is final, because the session is sized from this record's
        // length.
        this.fullRecord = buildRecord();
        this.session = new PaymentMessage(context, sInst, mGo, "CC", "", terminal, this.fullRecord.length(), Integer.MAX_VALUE );
    }


    @Override
    public final void clear() {
        this.encodedData2 = null;
        this.reserved4 = null;
        this.reserved3 = null;
        this.reserved2 = null;
        this.reserved1 = null;
        super.clear();
    }


    @Override
    public final void setTerminal(CardResponse terminal) {
        this.terminal = terminal;

        String mInst = "7";
        String mCmd = "DF";
        String sEmpty = "";
        String sType = "CC";
        // The record is rebuilt so the new session length matches the current field values.
        String record = this.buildRecord();
        this.session = new PaymentMessage(context, mInst, mCmd, sType, sEmpty, this.terminal, record.length(), Integer.MAX_VALUE );
    }


    @Override
    public final void parseResponse( byte[] bytes ) {
        super.parseResponse( bytes );

        // These four 28-byte fields start at 1586 and are read after the base class parses the
        // shared offsets.
        this.reserved1	= ByteUtils.decodeEucKr(bytes, 1586, 28 );
        this.reserved2	= ByteUtils.decodeEucKr(bytes, 1614, 28 );
        this.reserved3	= ByteUtils.decodeEucKr(bytes, 1642, 28 );
        this.reserved4	= ByteUtils.decodeEucKr(bytes, 1670, 28 );


        // Wiped after the last read of bytes.
        ByteUtils.wipe( bytes );
    }


    /**
     * The order of this concatenation is the request layout; field widths come from the setup
     * code, so a wrong-width field shifts everything after it.
     */
    public final String buildRecord( )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( encodedData + typeCode + prefixCode + merchantCode + amountText + token10 + totalText + refNumber + dateText + checkDigits	+  hash16 + sequence
                + flag + idNumber + tag8 + code4 + data64 + modeField + random40 + random5+ amountHash + randomDigits8 + random4a + random4b );

        return sb.toString();
    }

}
