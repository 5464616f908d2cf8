/*
 * Runs whole card payments through the kiosk rule against reader and host stubs. The tests check
 * the callback Uri, the reader frames, the host's recorded request strings and the log files saved
 * under the files directory. Steps that depend on timing poll with Kiosk.waitFor and move the
 * clock with Kiosk.pass rather than sleeping. The last tests call the request parser, the
 * transport and the amount helpers directly, without an activity.
 */
package com.pridalia.finkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import com.pridalia.finkiosk.modules.PosTransport;

import format.NumberFormatter;
import transaction.SurchargeCalculator;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    /**
     * Base card query. Tests change single pairs with String.replace, so each replaced text must
     * appear here exactly as written, or the replace silently does nothing.
     */
    static final String CARD = "cardCashSe=CARD&delngSe=1&splpc=1000&vat=100&taxxpt=0&startPopup=N&callbackAppUrl=caller%3A%2F%2Fresult";

    /**
     * The approval number returned to the caller is expected to begin with this six-digit date.
     */
    static String today() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    @Test
    public void cardPaymentIsApprovedAndReturnedToTheCaller() {
        // taxxpt=300 makes the total 1000 + 100 + 300 = 1400. That total appears as totAmt, as the
        // dialog title and as a ten-digit zero-padded amount in a reader frame.
        PayActivity activity = kiosk.pay(CARD.replace("taxxpt=0", "taxxpt=300"));
        Uri result = Kiosk.callback(activity);
        assertEquals("caller", result.getScheme());
        assertEquals("0000", result.getQueryParameter("resultCode"));
        assertEquals(today() + "000001", result.getQueryParameter("confmNo"));
        assertEquals("1000", result.getQueryParameter("splpc"));
        assertEquals("100", result.getQueryParameter("vat"));
        assertEquals("1400", result.getQueryParameter("totAmt"));
        assertEquals("1,400원", ((TextView) activity.cardDialog.findViewById(R.id.title_text2)).getText().toString());
        // frame[8] is used as the text length, so the characters from index 11 must read
        // 0000001400 in a frame with 0x21 at index 9.
        assertTrue(kiosk.reader.requests.stream().anyMatch(frame -> frame[9] == 0x21 && new String(frame, 11, frame[8]).equals("0000001400")));
        assertEquals("9410-12**-****-5678", result.getQueryParameter("cardNo"));
        assertTrue(activity.isFinishing());
        String request = kiosk.host.requests.get(0);
        assertEquals("S1", request.substring(904, 906));
        assertEquals("1234567890", request.substring(816, 826));
        assertEquals("74567890P000000001", request.substring(908, 926));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void amountAboveTheNoCvmLimitTakesASignature() {
        // An amount of 100000 plus 10000 makes the activity ask for a signature in bottomLayout
        // before any request is sent.
        PayActivity activity = kiosk.pay(CARD.replace("splpc=1000&vat=100", "splpc=100000&vat=10000"));
        Kiosk.waitFor("sign pad", () -> activity.cardMasker != null && activity.bottomLayout.getVisibility() == View.VISIBLE);
        View pad = activity.cardMasker.signView;
        // The pad is measured and laid out at 600x300 by hand so that the touch coordinates below
        // fall inside it. NATIVE graphics mode lets the strokes actually be drawn.
        pad.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 600, 300);
        // Confirming an empty pad is refused with a toast, no request goes out, and the pad stays
        // visible.
        activity.cardMasker.confirmButton.performClick();
        Kiosk.waitForToast("잘못된 사인 데이터 입니다.");
        assertTrue(kiosk.host.requests.isEmpty());
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A down at (50,50) and a move to (550,250) draw one stroke across the pad, which is
        // enough for the next confirm to pass.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 550, 250, 0));
        activity.cardMasker.confirmButton.performClick();
        assertEquals("0000", Kiosk.callback(activity).getQueryParameter("resultCode"));
        String request = kiosk.host.requests.get(0);
        // The request must run more than 100 characters past offset 1020 plus the full record, so
        // signature data has been added after the record.
        assertTrue(request.length() > 1020 + ((app.card.PaymentBase) activity.request).fullRecord.length() + 100);
    }

    @Test
    public void silentReaderEndsThePayment() {
        kiosk.reader.silent = true;
        PayActivity activity = kiosk.pay(CARD);
        // The info timer starts once the reader thread has asked; time passes until it runs out.
        Kiosk.waitFor("reader timeout", () -> {
            // Each poll advances one second, so the loop ends on the first poll after the timer
            // has started the callback activity.
            Kiosk.pass(Duration.ofSeconds(1));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // A reader timeout returns 9992, and the host is never contacted.
        assertEquals("9992", Kiosk.callback(activity).getQueryParameter("resultCode"));
        assertTrue(kiosk.host.requests.isEmpty());
    }

    @Test
    public void brokenRequestReturnsTheValidationMessage() {
        // Validation runs before any reader or host step. splpc=abc returns 9999 with the parser's
        // message passed through as resultMsg.
        PayActivity activity = kiosk.pay(CARD.replace("splpc=1000", "splpc=abc"));
        Uri result = Kiosk.callback(activity);
        assertEquals("9999", result.getQueryParameter("resultCode"));
        assertEquals("splpc is not number", result.getQueryParameter("resultMsg"));
        assertTrue(kiosk.host.requests.isEmpty());
    }

    @Test
    public void requestWithoutCallbackClosesAndKeepsItsLog() {
        // With no callback URL, the activity has nothing to start and only finishes. Its log is
        // still written to upload, here under a name starting with Empty_Empty_.
        PayActivity activity = kiosk.pay(CARD.replace("&callbackAppUrl=caller%3A%2F%2Fresult", ""));
        Kiosk.waitFor("finish", activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Kiosk.waitFor("saved log", () -> {
            String[] saved = new File(kiosk.context.getFilesDir(), "upload").list();
            return saved != null && saved.length == 1 && saved[0].startsWith("Empty_Empty_");
        });
    }

    @Test
    public void refusalReturnsTheHostsCodeAndMessage() {
        // The host stub refuses with this code and message, and both reach the caller unchanged.
        // This log name starts from 1234567890_P000000001_ instead of Empty_Empty_.
        kiosk.host.refuseCode = "7001";
        kiosk.host.refuseMessage = "한도초과";
        PayActivity activity = kiosk.pay(CARD);
        Uri result = Kiosk.callback(activity);
        assertEquals("7001", result.getQueryParameter("resultCode"));
        assertEquals("한도초과", result.getQueryParameter("resultMsg"));
        Kiosk.waitFor("saved log", () -> {
            String[] saved = new File(kiosk.context.getFilesDir(), "upload").list();
            return saved != null && saved.length == 1 && saved[0].startsWith("1234567890_P000000001_");
        });
    }

    @Test
    public void unansweredApprovalIsReversedWithItsSerial() {
        // With the host silent, the approval is sent but never answered.
        kiosk.host.silent = true;
        PayActivity activity = kiosk.pay(CARD);
        Kiosk.waitFor("approval request", () -> kiosk.host.requests.size() == 1);
        // Ten simulated seconds pass the wait for a reply. The activity then sends a second
        // request and returns 60000 to the caller.
        Kiosk.pass(Duration.ofSeconds(10));
        Uri result = Kiosk.callback(activity);
        assertEquals("60000", result.getQueryParameter("resultCode"));
        String reversal = kiosk.host.requests.get(1);
        // The second request is the reversal, with 7 at offset 906 and S2 at 904. It repeats the
        // approval's six characters at offsets 958 to 964.
        assertEquals("7S2", reversal.substring(906, 907) + reversal.substring(904, 906));
        assertEquals(kiosk.host.requests.get(0).substring(958, 964), reversal.substring(958, 964));
    }

    @Test
    public void requestValidationNamesTheFirstBadKey() {
        // Each case breaks one key while the keys checked before it pass. The exception message
        // names only the first failing key, so a case that also broke an earlier key would report
        // that one instead.
        String[][] cases = {
                {"delngSe=1&splpc=1&vat=0&callbackAppUrl=a", "cardCashSe is empty"},
                {"cardCashSe=COIN&delngSe=1&splpc=1&vat=0&callbackAppUrl=a", "cardCashSe is invalid (only use CARD or CASH or UCARD))"},
                {"cardCashSe=CARD&delngSe=1&splpc=1&vat=x&callbackAppUrl=a", "vat is not number"},
                {"cardCashSe=CARD&delngSe=1&splpc=1&vat=0", "callbackAppUrl is empty"},
                {"cardCashSe=CARD&delngSe=0&splpc=1&vat=0&callbackAppUrl=a", "srcConfmNo is empty"},
                {"cardCashSe=CARD&delngSe=0&splpc=1&vat=0&callbackAppUrl=a&srcConfmNo=1&srcConfmDe=261201", "instlmtMonth is empty"},
                {"cardCashSe=CASH&delngSe=1&splpc=1&vat=0&callbackAppUrl=a&bizNo=1234567890", "prdctNo is empty"}};
        for (String[] c : cases) {
            try {
                // Reaching the next line means the query was accepted. AssertionError is an Error,
                // not an Exception, so the catch below does not swallow it.
                new app.card.UriPaymentRequest(Uri.parse("fpispfdk://pay?" + c[0]));
                throw new AssertionError(c[0]);
            } catch (Exception e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void requestWithDataEndsWithItsCarriageReturn() {
        // pointAt is called before getInstance so that the transport sends to the host stub,
        // without any activity involved.
        kiosk.host.pointAt(kiosk.context);
        PosTransport.getInstance(kiosk.context).sendRequestWithData("AB", "0".repeat(36) + "4142");
        assertTrue(kiosk.host.requests.get(0).endsWith("AB\r"));
    }

    @Test
    public void amountFieldsKeepTheirWidths() {
        // With 1 as the second argument, the amount already contains the surcharge: 1100 at rate
        // 10 gives 1100 / 1.1 = 1000 net and 100 surcharge.
        SurchargeCalculator included = new SurchargeCalculator();
        included.calculate(1, 1, 10, 1100);
        assertEquals(1000, included.netAmount.intValue());
        assertEquals(100, included.surchargeAmount.intValue());
        SurchargeCalculator added = new SurchargeCalculator();
        // With 0, the surcharge is added on top and rounded up. 10% of 1005 is 100.5, kept as 101,
        // giving a total of 1106. 3.3% of 500 is 16.5, kept as 17.
        added.calculate(1, 0, 10, 1005);
        assertEquals(101, added.surchargeAmount.intValue());
        assertEquals(1106, added.getTotal().intValue());
        SurchargeCalculator rated = new SurchargeCalculator();
        rated.calculate(1, 0, 3.3, 500);
        assertEquals(17, rated.surchargeAmount.intValue());
        // The three strings total exactly 0.3 in BigDecimal. compareTo ignores scale, so 0.30
        // would also pass.
        assertEquals(0, new SurchargeCalculator("0", "0.1", "0.2").getTotal().compareTo(new java.math.BigDecimal("0.3")));
        // pad left-fills the text with zeros up to the template's length, so 1106 becomes
        // 0000001106. Text already longer than the template comes back unchanged, as 1234567
        // against 0000 shows.
        assertEquals("0000001106", NumberFormatter.pad(NumberFormatter.format(added.getTotal().doubleValue(), "##########"), "0000000000"));
        assertEquals("000042", NumberFormatter.pad("42", "000000"));
        assertEquals("1234567", NumberFormatter.pad("1234567", "0000"));
    }
}
