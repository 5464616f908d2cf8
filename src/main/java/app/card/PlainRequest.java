/*
 * Builds the 24-field base approval record from fields set before setTerminal and logs its length
 * under tag. setTerminal passes that length, with header "7" and code D2, to a new PaymentMessage.
 * parseResponse delegates and then wipes the bytes.
 */
package app.card;

import android.util.Log;

import app.utils.ByteUtils;
import com.pridalia.finkiosk.PayActivity;

public final class PlainRequest extends PaymentBase {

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
        String cardMessage = buildCardText();
        session = new PaymentMessage(activity, "7", "D2", "CC", "", terminal, cardMessage.length(), 0);
    }

    /**
     * Uses the same field order as IcCardRequest.buildBaseMessage, so both produce one layout.
     */
    public final String buildCardText() {
        String ret = encodedData + typeCode + prefixCode + merchantCode + amountText +
                token10 + totalText + refNumber + dateText + checkDigits +
                hash16 + sequence + flag + idNumber + tag8 + code4 +
                data64 + modeField + random40 + random5 + amountHash +
                randomDigits8 + random4a + random4b;
        Log.d(tag, "ms카드승인전문 길이 : " + ret.length());
        return ret;
    }

}
