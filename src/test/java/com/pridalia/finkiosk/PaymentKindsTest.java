/*
 * Drives the payment activity through the kiosk test rule with different query strings, then
 * checks the caller's callback Uri and the raw request strings that the host stub recorded. Each
 * test builds a query and lets pay append the callback URL. It then reads fixed character offsets
 * of the first recorded request. Tests that pay more than once clear the recorded requests in
 * between, so request() always reads the newest payment. Reader and host behaviour is switched
 * through fields on the rule's reader and host before the payment starts.
 */
package com.pridalia.finkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.kiosk.ui.CardNumberKeypad;

@RunWith(RobolectricTestRunner.class)
public class PaymentKindsTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    /**
     * Every query gets this suffix, giving the activity a callback with the caller scheme so that
     * Kiosk.callback has a Uri to return.
     */
    static final String BACK = "&callbackAppUrl=caller%3A%2F%2Fresult";

    /**
     * All queries in this class go through here, so a test string must not carry its own
     * callbackAppUrl. Without one, the activity finishes without starting a caller (see
     * PaymentTest).
     */
    PayActivity pay(String query) {
        return kiosk.pay(query + BACK);
    }

    /**
     * Always reads element 0. That is why tests that pay several times clear kiosk.host.requests
     * before the next payment. On an empty list, get(0) throws IndexOutOfBoundsException.
     */
    String request() {
        return kiosk.host.requests.get(0);
    }

    /**
     * Each character becomes one click. The digits '0' to '9' index the array by key - '0', so '7'
     * clicks enter_key7, and 'B' clicks the backspace key. Any other character gives an index
     * outside 0..9 and throws ArrayIndexOutOfBoundsException.
     */
    static void press(CardNumberKeypad keypad, String keys) {
        int[] digits = {R.id.enter_key0, R.id.enter_key1, R.id.enter_key2, R.id.enter_key3, R.id.enter_key4,
                R.id.enter_key5, R.id.enter_key6, R.id.enter_key7, R.id.enter_key8, R.id.enter_key9};
        for (char key : keys.toCharArray()) {
            keypad.findViewById(key == 'B' ? R.id.backspace_key : digits[key - '0']).performClick();
        }
    }

    @Test
    public void cancelSendsTheOriginalApproval() {
        // delngSe=0 with srcConfmNo, srcConfmDe and instlmtMonth makes this a cancel. The three
        // payments below reuse this query and differ only by barcode or card kind.
        String cancel = "cardCashSe=CARD&delngSe=0&splpc=1000&vat=100&startPopup=N&srcConfmNo=12345678&srcConfmDe=261201&instlmtMonth=00";
        PayActivity activity = pay(cancel);
        assertEquals("0000", Kiosk.callback(activity).getQueryParameter("resultCode"));
        // A plain card cancel has S2 at offset 904 and 1 at offset 906. The original approval
        // number and date travel together, separated by four spaces.
        assertEquals("S2", request().substring(904, 906));
        assertEquals("1", request().substring(906, 907));
        assertTrue(request().contains("12345678    261201"));

        // Without clearing, request() would still read the first cancel.
        kiosk.host.requests.clear();
        // Adding a barcode sends the same cancel with D2 instead of S2.
        Kiosk.callback(pay(cancel + "&barcodeNum=281006020000000000"));
        assertEquals("D2", request().substring(904, 906));
        assertTrue(request().contains("12345678    261201"));

        kiosk.host.requests.clear();
        // A reader card kind of 'S' also turns the cancel into D2, and the original approval is
        // still carried.
        kiosk.reader.cardKind = 'S';
        Kiosk.callback(pay(cancel));
        assertEquals("D2", request().substring(904, 906));
        assertTrue(request().contains("12345678    261201"));
    }

    @Test
    public void cashReceiptWithNumberReturnsItMasked() {
        // With cashNum given, no keypad or reader step is used. The callback masks the middle four
        // digits, so 01012345678 returns as 010-****-5678. The request carries K5 at offset 904
        // and KK just before it at 902.
        PayActivity activity = pay("cardCashSe=CASH&delngSe=1&splpc=1000&vat=100&startPopup=N&cashNum=01012345678");
        Uri result = Kiosk.callback(activity);
        assertEquals("010-****-5678", result.getQueryParameter("cardNo"));
        assertEquals("K5", request().substring(904, 906));
        assertEquals("KK", request().substring(902, 904));
    }

    @Test
    public void cashReceiptCardReadByTheReader() {
        // Without cashNum or useCashPad, the number comes from the reader stub. The activity's
        // request becomes an app.card.ParsedResponse, and its masked card number reaches the
        // callback.
        PayActivity activity = pay("cardCashSe=CASH&delngSe=1&splpc=1000&vat=100&startPopup=N");
        assertEquals("9410-12**-****-5678", Kiosk.callback(activity).getQueryParameter("cardNo"));
        assertTrue(activity.request instanceof app.card.ParsedResponse);
        assertEquals("K5", request().substring(904, 906));
    }

    @Test
    public void cashReceiptNumberTypedOnTheKeypad() {
        // useCashPad=Y puts the number keypad into topLayout before anything is sent.
        PayActivity activity = pay("cardCashSe=CASH&delngSe=1&splpc=1000&vat=100&startPopup=N&useCashPad=Y");
        Kiosk.waitFor("keypad", () -> activity.cardInputView != null && activity.topLayout.getVisibility() == View.VISIBLE);
        // The two handler messages go in this order. The test then waits until cardInputView is
        // attached to topLayout again, so the keypad used below is the one present after both
        // messages.
        activity.handler.sendEmptyMessage(10003);
        activity.handler.sendEmptyMessage(10002);
        Kiosk.waitFor("keypad shown again", () -> activity.cardInputView != null && activity.cardInputView.getParent() == activity.topLayout);
        CardNumberKeypad keypad = activity.cardInputView;
        // Seven digits are refused on confirm with a toast, and the digits typed so far stay in
        // the keypad.
        press(keypad, "0101234");
        keypad.confirmButton.performClick();
        Kiosk.waitForToast("잘못된 번호가 입력 되었습니다. 다시 업력 해 주시기 바랍니다. ");
        // These keys extend the kept digits, including one backspace. The display must end as
        // 010-****-5678, which the callback then repeats as cardNo.
        press(keypad, "56789B8");
        assertEquals("010-****-5678", keypad.cardInput.getText().toString());
        keypad.confirmButton.performClick();
        assertEquals("010-****-5678", Kiosk.callback(activity).getQueryParameter("cardNo"));
    }

    @Test
    public void keypadAndReceiptMaskNumbersByTheirKind() {
        // Builds a keypad by hand with its own EditText and MaskedTextWatcher, so masking can be
        // checked without an activity. The watcher has to be attached for setCardNum's text to be
        // masked.
        CardNumberKeypad keypad = new CardNumberKeypad(kiosk.context);
        keypad.cardInput = new android.widget.EditText(kiosk.context);
        keypad.textWatcher = new app.kiosk.ui.MaskedTextWatcher(keypad, 0);
        keypad.cardInput.addTextChangedListener(keypad.textWatcher);
        // Pairs of raw and shown text. Ten digits starting with 0 split 3-3-4, so 0123456789 shows
        // as 012-***-6789. Ten or eleven digits starting otherwise keep only the first two and the
        // last four or five. Five digits keep three, and three digits stay as typed.
        String[][] shown = {{"0123456789", "012-***-6789"}, {"1234567890", "12*-**-*7890"}, {"12345678901", "12*-**-*78901"}, {"12345", "123**"}, {"123", "123"}};
        for (String[] pair : shown) {
            keypad.setCardNum(pair[0]);
            assertEquals(pair[1], keypad.cardInput.getText().toString());
            // getCardNum still returns the raw digits, so masking changes only what is displayed.
            assertEquals(pair[0], keypad.getCardNum());
        }
        // maskedCardNumber works on the gateway text before '='. With sequenceNo 01, 1234567890
        // masks like the keypad. With 00, both 13 and 16 digits become the first six digits, a
        // dash and seven stars.
        app.card.MaskedCardRequest receipt = new app.card.MaskedCardRequest();
        receipt.gateway = "1234567890=";
        receipt.sequenceNo = "01";
        assertEquals("12*-**-*7890", receipt.maskedCardNumber());
        receipt.sequenceNo = "00";
        receipt.gateway = "1234567890123=";
        assertEquals("123456-*******", receipt.maskedCardNumber());
        receipt.gateway = "9410123412345678=";
        assertEquals("941012-*******", receipt.maskedCardNumber());
    }

    @Test
    public void cashReceiptWithoutANumberIsSelfIssued() {
        PayActivity activity = pay("cardCashSe=CASH&delngSe=1&splpc=1000&vat=100&startPopup=N&useCashPad=Y");
        Kiosk.waitFor("keypad", () -> activity.cardInputView != null);
        activity.cardInputView.cancelButton.performClick();
        assertEquals("010-****-234", Kiosk.callback(activity).getQueryParameter("cardNo"));
    }

    @Test
    public void referenceNumberUsesTheReferenceForm() {
        // REFERENCE_NO sends the card payment as D1 and places the reference, followed by '=', at
        // offset 1020 of the request.
        PayActivity activity = pay("cardCashSe=CARD&delngSe=1&splpc=1000&vat=100&startPopup=N&REFERENCE_NO=REF0001");
        assertEquals("0000", Kiosk.callback(activity).getQueryParameter("resultCode"));
        assertEquals("D1", request().substring(904, 906));
        assertTrue(request().substring(1020).startsWith("REF0001="));
    }

    @Test
    public void kakaoPayBarcodeAndSwipedCardUseTheirRequests() {
        PayActivity activity = pay("cardCashSe=CARD&delngSe=1&splpc=1000&vat=100&startPopup=N&barcodeNum=281006020000000000");
        assertEquals("0000", Kiosk.callback(activity).getQueryParameter("resultCode"));
        assertEquals("D1", request().substring(904, 906));
        // A barcode payment is also D1, and its request holds KP padded with spaces on both sides.
        assertTrue(request().contains("    KP          "));

        kiosk.host.requests.clear();
        // Card kind 'S' makes the activity build an app.card.PlainRequest, but the code sent is
        // still D1.
        kiosk.reader.cardKind = 'S';
        PayActivity swiped = pay("cardCashSe=CARD&delngSe=1&splpc=1000&vat=100&startPopup=N");
        assertEquals("0000", Kiosk.callback(swiped).getQueryParameter("resultCode"));
        assertTrue(swiped.request instanceof app.card.PlainRequest);
        assertEquals("D1", request().substring(904, 906));
    }

    @Test
    public void startPopupAsksFirstAndTheCancelButtonStopsThePayment() {
        // startPopup=Y shows confirmDialog before reading a card, and useCancelBtn=Y adds a cancel
        // button to the card dialog.
        PayActivity activity = pay("cardCashSe=CARD&delngSe=1&splpc=1000&vat=100&startPopup=Y&useCancelBtn=Y");
        Kiosk.waitFor("start popup", () -> activity.confirmDialog != null);
        assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
        // The reader stub is silenced before confirming, so the card dialog is still waiting when
        // its cancel button is pressed.
        kiosk.reader.silent = true;
        activity.confirmDialog.confirmButton.performClick();
        Kiosk.waitFor("card dialog", () -> activity.cardDialog != null && activity.cardDialog.getVisibility() == View.VISIBLE);
        Button cancel = activity.cardDialog.cancelButton;
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        Uri result = Kiosk.callback(activity);
        // Cancelling from the card dialog returns 9996, and nothing ever reaches the host stub.
        assertEquals("9996", result.getQueryParameter("resultCode"));
        assertTrue(kiosk.host.requests.isEmpty());
    }

    @Test
    public void noCancelIsOfferedOnceTheRequestIsOut() {
        // A silent host leaves the approval request unanswered, which holds the activity in its
        // sent state.
        kiosk.host.silent = true;
        PayActivity activity = pay("cardCashSe=CARD&delngSe=1&splpc=1000&vat=100&startPopup=N&useCancelBtn=Y");
        Kiosk.waitFor("approval request", () -> kiosk.host.requests.size() == 1);
        // Once a request is recorded, the cancel button is GONE even though useCancelBtn=Y.
        assertEquals(View.GONE, activity.cardDialog.cancelButton.getVisibility());
    }
}
