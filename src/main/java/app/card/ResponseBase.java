/*
 * Holds the shared state for response-style messages. A subclass sets amount, calls initFrom for
 * fixed-width defaults, and may adjust fields through setFlag and applyMuf before joining them
 * into responseToken. parseResponse passes bytes to session, always reads two 16-byte codes, and
 * reads the card result fields only when the session reports "0000". clear releases the session
 * and amount and nulls the fields; terminal is kept. amount must be set before initFrom or
 * setFlag, and session must be set before parseResponse.
 */
package app.card;

import app.utils.ByteUtils;
import format.NumberFormatter;
import transaction.SurchargeCalculator;

public abstract class ResponseBase {

    public CardResponse terminal;
    public String responseToken;

    public PaymentMessage session;
    public SurchargeCalculator amount;

    public String cryptoType;
    public String sequenceNo;
    public String processCode;
    public String amountField;
    public String dateField;

    public String sessionId;
    public String readerId;
    public String terminalId;

    public String merchantId;
    public String flagA;
    public String flagB;
    public String hashA;
    public String hashB;
    public String zoneCode;
    public String statusText;
    public String secretKey;
    public String keyCheck;
    public String tokenValue;

    public String authCode;
    public String cardHolder;

    public String emvData;
    public String cardData;

    public String responseCodeA;
    public String responseCodeB;

    public String batchId;
    public String gateway;


    /**
     * Lets session and amount release their own data before the references are dropped.
     */
    public void clear() {

        //가비지 컬렉터.
        if( this.session != null )	this.session.releaseFields();

        if( this.amount != null ) this.amount.clear();

        this.session = null;
        this.amount = null;


        this.tokenValue = null;
        this.keyCheck = null;
        this.secretKey = null;
        this.statusText = null;
        this.zoneCode = null;
        this.hashB = null;
        this.hashA = null;
        this.flagB = null;
        this.flagA = null;
        this.merchantId = null;
        this.terminalId = null;
        this.readerId = null;
        this.sessionId = null;
        this.dateField = null;
        this.amountField = null;
        this.processCode = null;
        this.sequenceNo = null;
        this.batchId = null;
        this.gateway = null;
        this.cryptoType = null;
        this.emvData = null;
        this.cardData = null;
        this.responseCodeB = null;
        this.responseCodeA = null;
        this.authCode = null;
        this.cardHolder = null;
        this.responseToken = null;

        System.gc();
    }


    public abstract void setTerminal(CardResponse terminal);


    /**
     * Clears the result fields and then sets request defaults; amount must be non-null because
     * both totals are formatted here.
     */
    public final void initFrom(CardResponse terminal) {
        this.sequenceNo = "";
        this.emvData = "";
        this.cardData = "";
        this.responseCodeB = "";
        this.responseCodeA = "";
        this.authCode = "";
        this.cardHolder = "";


        this.terminal = terminal;

        String sPayment = NumberFormatter.format(amount.getTotal().doubleValue(), "##########");
        String sTDisc = NumberFormatter.format(amount.surchargeAmount.doubleValue(), "##########");


        this.cryptoType = "00";
        this.sequenceNo = "00";
        this.processCode = "410";

        this.amountField = NumberFormatter.pad(sPayment , "0000000000");
        this.dateField = ByteUtils.zeros(10);
        this.sessionId = NumberFormatter.pad(sTDisc, "0000000000");

        // Each default has a fixed width (12, 6, 4, 1, 10, 8, 1 spaces), because subclasses join
        // these fields by position.
        this.readerId = ByteUtils.spaces(12);	//공백
        this.terminalId = ByteUtils.spaces(6);
        this.merchantId = ByteUtils.spaces(4);
        this.flagA = ByteUtils.spaces(1);
        this.flagB = ByteUtils.spaces(10);
        this.hashA = ByteUtils.spaces(8);
        this.hashB = ByteUtils.spaces(1);
        this.zoneCode = ByteUtils.zeros(8);
        this.statusText = ByteUtils.zeros(8);
        this.secretKey = ByteUtils.spaces(7);
        // Empty until applyMuf sees a MUF of at least 4 characters.
        this.keyCheck = "";
        this.tokenValue = "";
    }


    public void parseResponse(byte[] bytes) {

        // Runs first so that session.terminalCode reflects this buffer before the check below.
        session.parseResponse(bytes);

        // A decode failure here is logged and skipped, leaving the earlier values, "" after
        // initFrom.
        try {
            this.responseCodeA = ByteUtils.decodeEucKr(bytes, 1200, 16);
            this.responseCodeB = ByteUtils.decodeEucKr(bytes, 1216, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sCode = (String) this.session.terminalCode;
        // Cardholder, approval and card fields are read only on a "0000" result code.
        if (sCode.equals("0000")) {
            this.cardHolder = ByteUtils.decodeEucKr(bytes, 1160, 12);
            ByteUtils.decodeEucKr(bytes, 1172, 6);
            this.authCode = ByteUtils.decodeEucKr(bytes, 1178, 12);

            this.cardData = ByteUtils.decodeEucKr(bytes, 1232, 20);
            this.emvData = ByteUtils.decodeEucKr(bytes, 1420, 12);
        }
    }


    /**
     * Exactly one of zoneCode or statusText carries an amount and the other stays all zeros: true
     * puts the net amount in zoneCode, false puts the total in statusText.
     */
    public final void setFlag(boolean whole) {

        if (whole) {
            String sValue = NumberFormatter.format(amount.netAmount.doubleValue(), "########");
            this.zoneCode = NumberFormatter.pad(sValue, "00000000");
            this.statusText = ByteUtils.zeros(8);
        } else {
            String sValue = NumberFormatter.format(amount.getTotal().doubleValue(), "########");

            this.zoneCode = ByteUtils.zeros(8);
            this.statusText = NumberFormatter.pad(sValue, "00000000");
        }
    }

    public final void applyMuf(String MUF) {
        // A null MUF or one shorter than 4 characters leaves keyCheck and tokenValue unchanged.
        if (MUF == null || MUF.length() < 4) return;

        this.keyCheck = MUF.substring(0, 4);
        int tailLen = MUF.length() - 4;
        // A 10-character MUF gives keyCheck its first 4 and tokenValue its other 6 plus 58 spaces;
        // past 68 characters the tail is cut to 64, and exactly 4 leaves tokenValue as it was.
        if (tailLen > 0) {
            if (tailLen > 64)
                tailLen = 64;
            String sTail = MUF.substring(4, tailLen + 4);
            sTail += ByteUtils.spaces(64 - tailLen);
            this.tokenValue = sTail;
        }

    }
}
