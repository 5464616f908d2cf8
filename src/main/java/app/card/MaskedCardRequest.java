package app.card;

import com.pridalia.finkiosk.PayActivity;

import app.utils.ByteUtils;

public final class MaskedCardRequest extends ResponseBase {

    public PayActivity activity;

    @Override
    public final void parseResponse(byte data[]) {
        super.parseResponse(data);
        ByteUtils.wipe(data);
    }

    @Override
    public final void setTerminal(CardResponse card) {
        terminal = card;
        // The session is sized from responseToken's length.
        session = new PaymentMessage(activity, "7", "K6", "KK", "", card, responseToken.length(), 0);
    }

    /**
     * Non-digits are stripped first. With sequenceNo "01", "0101234567" gives "01*-**-*4567".
     * Otherwise a leading-zero number gives "010-****-5678" from "01012345678", and others up to
     * 13 digits keep the first six. Longer numbers, and "01" numbers over 10 digits, keep the first
     * six too.
     */
    public final String maskedCardNumber() {
        String cardNo = gateway.replaceAll("[^0-9]", "");
        if (sequenceNo.equals("01")) {
            if (cardNo.length() <= 10)
                return cardNo.substring(0, 2) + "*-**-*" + cardNo.substring(6);
        } else if (cardNo.startsWith("0") && cardNo.length() <= 11) {
            return cardNo.substring(0, 3) + "-****-" + cardNo.substring(7);
        } else {
            if (cardNo.length() <= 13) {
                return cardNo.substring(0, 6) + "-*******";
            }
        }
        return cardNo.substring(0, 6) + "-*******";
    }

}
