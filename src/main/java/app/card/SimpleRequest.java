/*
 * Builds the 24-field base approval record, logging its length under tag. setTerminal sends only
 * that length, with header "7", code D2 and extraH, to a new PaymentMessage. parseResponse runs
 * the superclass parsing and then wipes the response bytes.
 */
package app.card;

import android.util.Log;

import app.utils.ByteUtils;
import com.pridalia.finkiosk.PayActivity;

public final class SimpleRequest extends PaymentBase {

    public String tag;
    public PayActivity activity;

    @Override
    public final void parseResponse(byte data[]) {
        super.parseResponse(data);
        ByteUtils.wipe(data);
    }

    @Override
    public final void setTerminal(CardResponse card) {
        terminal = card;
        String cardapayHeader = buildApprovalText();
        // The session gets only the length of the approval text, so all fields must be set before
        // setTerminal.
        session = new PaymentMessage(activity, "7", "D2", extraH, terminal, cardapayHeader.length());
    }

    /**
     * The field order matches PlainRequest.buildCardText, so any change to a width or position
     * must be made in both places.
     */
    public final String buildApprovalText() {
        String ret = encodedData + typeCode + prefixCode + merchantCode + amountText +
                token10 + totalText + refNumber + dateText + checkDigits +
                hash16 + sequence + flag + idNumber + tag8 + code4 +
                data64 + modeField + random40 + random5 + amountHash +
                randomDigits8 + random4a + random4b;
        Log.d(tag, "카카오페이 승인전문 길이 : " + ret.length());
        return ret;
    }

}
