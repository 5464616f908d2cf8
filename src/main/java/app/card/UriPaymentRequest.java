/*
 * Turns the query of an incoming payment URI into one object of strings, flags and touch arrays,
 * and refuses the URI by throwing when a required key is missing or malformed. The Uri constructor
 * first sets defaults, then walks every query key once and copies the values it knows. It then
 * fills an empty popup or timeout value and runs its checks in a fixed order, so the first broken
 * key decides the exception message. totalAmount sums the three amounts for the payment screen,
 * and clearSensitiveData nulls most of the request once it is no longer needed.
 */
package app.card;

import android.net.Uri;
import android.text.TextUtils;

import app.utils.ByteUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payment request read from URI query parameters. Only the Uri constructor sets defaults and
 * validates. Amounts stay strings and are checked only with Double.parseDouble.
 */
public final class UriPaymentRequest implements Serializable {
    public String referenceNo; // 거래 고유번호(Ref No.)
    public String transactionType; // 거래 구분자(0, 1)
    public String cardCashType; // 지불수단 (CARD, CASH, UCARD)
    public String uscMuf;
    public String supplyAmount; // 거래 공급가액
    public String vatAmount; // 거래 부가세액
    public String taxAmount; // 비과세액
    public String installmentMonths; // 할부 개월 수
    public String callbackAppUrl;
    public String businessNo; // 사업자번호
    public String productNo; // 제품번호
    public String terminalNo; // 단말기번호
    public String additionalInfo; // 부가정보
    public String sourceConfirmNo; // 원승인번호
    public String sourceConfirmDate; // 원승인일자
    public String barcodeNum; // 바코드
    public String cashNum; // 현금영수증 번호
    public String startPopup; // 시작 팝업 사용 여부(Y/N)
    public String readTimeout; // 타임아웃
    public String startReset; // 리셋 옵션
    /**
     * The shared length of touchX, touchY, touchWidth, touchHeight and actionNames once a
     * touchAction key was read. Without that key the arrays stay null while the count is 0.
     */
    public int touchActionCount;
    public int[] touchX;
    public int[] touchY;
    public int[] touchWidth;
    public int[] touchHeight;
    public String[] actionNames;
    /**
     * Only the Uri constructor starts this at true; the no-argument constructor leaves it false.
     */
    public boolean useSignPad; // 싸인패드 옵션
    public boolean useCashPad; // 캐시패드 옵션

    public String kakaoDiscount; // 카카오페이 적립/할인 금액
    public String kakaoPayType; // 카카오페이 결제 유형

    public boolean useCancelBtn; // 취소 버튼 옵션

    /**
     * Leaves referenceNo, businessNo, productNo, terminalNo, uscMuf, startReset, the Kakao fields,
     * the flags and the touch arrays as they are. Only touchActionCount is reset, so code bounded
     * by it sees no touch actions. After this call totalAmount returns null.
     */
    public final void clearSensitiveData() {
        readTimeout = null;
        startPopup = null;
        cashNum = null;
        barcodeNum = null;
        installmentMonths = null;
        sourceConfirmNo = sourceConfirmDate = null;
        additionalInfo = null;
        callbackAppUrl = null;
        taxAmount = vatAmount = supplyAmount = null;
        transactionType = null;
        cardCashType = null;
        touchActionCount =0;
        // Only a request to the runtime, which may ignore it.
        System.gc();
    }

    /**
     * Supply + tax-exempt + VAT, e.g. "1000", "0", "100" gives exactly 1100. Values pass through
     * double, so "0.1" yields that double's full binary expansion rather than 0.1. Any null,
     * non-numeric or NaN field gives null.
     */
    public final BigDecimal totalAmount() {
        try {
            return new BigDecimal(Double.parseDouble(supplyAmount))
                    .add(new BigDecimal(Double.parseDouble(taxAmount)))
                    .add(new BigDecimal(Double.parseDouble(vatAmount)));
        } catch (Exception e) {
            // Besides NaN and null, an amount too large for a double, e.g. "1e400", parses to
            // Infinity, which the BigDecimal constructor rejects, so it also ends here with null.
            e.getMessage();
            return null;
        }
    }

    // Reads the request from the query parameters and validates the required ones.
    public UriPaymentRequest(Uri uri) throws Exception {
        // Defaults for keys the query does not supply; a sign pad is on unless useSignPad says
        // otherwise.
        kakaoDiscount = "0";
        kakaoPayType = "";
        barcodeNum = "";
        cashNum = "";
        startPopup = "";
        readTimeout = "";
        touchActionCount = 0;
        useSignPad = true;
        useCashPad = false;
        useCancelBtn = false;
        startReset = "";
        // Names come from getQueryParameterNames, so each name is seen once. getQueryParameter
        // returns the first value of a repeated key. Keys are case-sensitive except the bizNo and
        // trmnlNo pairs.
        for (String key : uri.getQueryParameterNames()) {
            // Each name is tested against every known key with separate ifs rather than else-if,
            // so a name that matches none of them is simply skipped.
            if("REFERENCE_NO".equals(key)) {
                referenceNo = uri.getQueryParameter("REFERENCE_NO");
            }
            if("KakaoDiscount".equals(key)) {
                kakaoDiscount = uri.getQueryParameter("KakaoDiscount");
            }
            if("KakaoPayType".equals(key)) {
                kakaoPayType = uri.getQueryParameter("KakaoPayType");
            }
            if ("cardCashSe".equals(key)) {
                cardCashType = uri.getQueryParameter("cardCashSe"); // "CARD", "CASH", "UCARD"
            }
            if ("delngSe".equals(key)) {
                transactionType = uri.getQueryParameter("delngSe"); // "0" or "1"
            }
            if ("splpc".equals(key)) {
                supplyAmount =uri.getQueryParameter("splpc");
            }
            if ("vat".equals(key)) {
                vatAmount = uri.getQueryParameter("vat");
            }
            if ("taxxpt".equals(key)) {
                taxAmount = uri.getQueryParameter("taxxpt");
            }
            if ("instlmtMonth".equals(key)) {
                installmentMonths = uri.getQueryParameter("instlmtMonth");
            }
            if ("callbackAppUrl".equals(key)) {
                callbackAppUrl = uri.getQueryParameter("callbackAppUrl");
            }
            if ("aditInfo".equals(key)) {
                additionalInfo = uri.getQueryParameter("aditInfo");
            }
            if("srcConfmNo".equals(key)) {
                sourceConfirmNo = uri.getQueryParameter("srcConfmNo");
            }
            if("srcConfmDe".equals(key)) {
                sourceConfirmDate = uri.getQueryParameter("srcConfmDe");
            }
            if("prdctNo".equals(key)) {
                productNo = uri.getQueryParameter("prdctNo");
            }
            // Both spellings fill the same field; if both appear, the one later in the query wins.
            if("bizNo".equals(key)) {
                businessNo = uri.getQueryParameter("bizNo");
            }
            if("bizno".equals(key)) {
                businessNo = uri.getQueryParameter("bizno");
            }

            if("trmnlNo".equals(key)) {
                terminalNo = uri.getQueryParameter("trmnlNo");
            }
            if("trmnlno".equals(key)) {
                terminalNo = uri.getQueryParameter("trmnlno");
            }
            if("srchBleName".equals(key)) {
                uri.getQueryParameter("srchBleName"); // value not used
            }
            if("uscMuf".equals(key)) {
                uscMuf = uri.getQueryParameter("uscMuf");
            }
            if("isVatInclude".equals(key)) {
                uri.getQueryParameter("isVatInclude"); // value not used
            }
            if("barcodeNum".equals(key)) {
                barcodeNum = uri.getQueryParameter("barcodeNum");
            }
            if("cashNum".equals(key)) { // 현금영수증 번호
                cashNum = uri.getQueryParameter("cashNum");
            }
            if("startPopup".equals(key)) {
                startPopup = uri.getQueryParameter("startPopup");
            }
            if("readTimeout".equals(key)) {
                readTimeout = uri.getQueryParameter("readTimeout");
            }
            if("startReset".equals(key)) {
                startReset = uri.getQueryParameter("startReset");
            }
            // Expects a JSON array of objects with integer X, Y, Width, Height and a string
            // actionName. A missing or wrongly typed key throws a JSONException out of the
            // constructor. The five arrays always share the length touchActionCount, e.g. one
            // object gives length 1.
            if("touchAction".equals(key)) {
                // getQueryParameter returns the value already percent-decoded, so the caller has
                // to URL-encode the JSON text. Text that does not parse as a JSON array throws a
                // JSONException out of the constructor.
                String touchActionEncoded = uri.getQueryParameter("touchAction");
                JSONArray jsonArray = new JSONArray(touchActionEncoded);
                // An empty array "[]" gives a count of 0 and five zero-length arrays, which differ
                // from the null arrays left by a query without this key.
                touchActionCount = jsonArray.length();
                touchX = new int[touchActionCount];
                touchY = new int[touchActionCount];
                touchWidth = new int[touchActionCount];
                touchHeight = new int[touchActionCount];
                actionNames = new String[touchActionCount];
                for (int i = 0; i < touchActionCount; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    touchX[i] = jsonObject.getInt("X");
                    touchY[i] = jsonObject.getInt("Y");
                    touchWidth[i] = jsonObject.getInt("Width");
                    touchHeight[i] = jsonObject.getInt("Height");
                    actionNames[i] = jsonObject.getString("actionName");
                }
            }
            // Only the exact value "Y" turns it on; "y", "N" or an empty value turn it off,
            // overriding the default.
            if("useSignPad".equals(key)) { // set use sign pad or not
                String s = uri.getQueryParameter("useSignPad");
                if ("Y".equals(s)) {
                    useSignPad = true;
                } else {
                    useSignPad = false;
                }
            }
            if("useCashPad".equals(key)) { // set use cash pad or not
                String s = uri.getQueryParameter("useCashPad");
                if ("Y".equals(s)) {
                    useCashPad = true;
                } else {
                    useCashPad = false;
                }
            }
            if("useCancelBtn".equals(key)) { // set use Cancel Btn or not
                String s = uri.getQueryParameter("useCancelBtn");
                if ("Y".equals(s)) {
                    useCancelBtn = true;
                } else {
                    useCancelBtn = false;
                }
            }
        }
        if (ByteUtils.isEmpty(startReset)) {
            startReset = "";
        }

        // An empty popup or timeout falls back to "Y" and "30".
        if (ByteUtils.isEmpty(startPopup)) {
            startPopup = "Y";
        }
        if (ByteUtils.isEmpty(readTimeout)) {
            // PayActivity.takeInput reads this value as seconds, so the default "30" becomes a
            // 30000 ms card read timer.
            readTimeout = "30";
        }

        final String noneSign = uri.getQueryParameter("noneSign");
        String noneSignValue = noneSign != null ? noneSign : "";
        if (!TextUtils.isEmpty(noneSignValue)) {
            noneSignValue.equals("O");
        }
        // Checks run in order and the first failure throws, with a message naming the query key.
        // Both enums are case-sensitive.
        if (TextUtils.isEmpty(cardCashType)) {
            throw new Exception("cardCashSe is empty");
        }
        // This runs only after the empty check, so cardCashType is non-null here. A lower-case
        // value such as "card" fails this test.
        if (!cardCashType.equals("CARD") && !cardCashType.equals("CASH") && !cardCashType.equals("UCARD")) {
            throw new Exception("cardCashSe is invalid (only use CARD or CASH or UCARD))");
        }
        if (TextUtils.isEmpty(transactionType)) {
            throw new Exception("delngSe is empty");
        }
        // The comparison is on the exact string, so values such as "01" or " 1" are rejected.
        if (!transactionType.equals("0") && !transactionType.equals("1")) {
            throw new Exception("delngSe is invalid (only use 0 or 1))");
        }
        if (TextUtils.isEmpty(supplyAmount)) {
            throw new Exception("splpc is empty");
        }
        // parseDouble trims spaces and accepts forms like "1e3", "-5" and "NaN". "NaN" passes here
        // but makes totalAmount return null.
        try {
            // The parsed result is thrown away and the string stays as given, so "1e3" is later
            // summed as 1000 by totalAmount but goes back to the caller as "1e3".
            Double.parseDouble(supplyAmount);
        } catch (Exception e) {
            throw new Exception("splpc is not number");
        }
        // VAT is required even when it is zero; unlike the tax-exempt amount, the caller has to
        // send "0" explicitly.
        if (TextUtils.isEmpty(vatAmount)) {
            throw new Exception("vat is empty");
        }
        try {
            Double.parseDouble(vatAmount);
        } catch (Exception e) {
            throw new Exception("vat is not number");
        }

        // Tax-exempt amount is optional and defaults to "0"; supply and VAT are required.
        if (TextUtils.isEmpty(taxAmount)) {
            taxAmount = "0";
        } else {
            // A value made only of spaces, e.g. " ", is not empty for TextUtils.isEmpty, but
            // parseDouble trims it to nothing and fails. It therefore throws "taxxpt is not
            // number" instead of defaulting to "0".
            try {
                Double.parseDouble(taxAmount);
            } catch (Exception e) {
                throw new Exception("taxxpt is not number");
            }
        }
        // The URL is checked only for emptiness. PayActivity later parses it with Uri.parse and
        // appends the result parameters to it.
        if(TextUtils.isEmpty(callbackAppUrl)) {
            throw new Exception("callbackAppUrl is empty");
        }
        // delngSe "0" also needs the original approval number and date. CARD and UCARD
        // additionally need instlmtMonth.
        if(transactionType.equals("0")) {
            if(TextUtils.isEmpty(sourceConfirmNo)) {
                throw new Exception("srcConfmNo is empty");
            }
            if(TextUtils.isEmpty(sourceConfirmDate)) {
                throw new Exception("srcConfmDe is empty");
            } else {
                // SimpleDateFormat is lenient by default and parse reads only a leading match.
                // "240231" is accepted as a rolled-over date and trailing characters are ignored.
                SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");
                try {
                    sf.parse(sourceConfirmDate);
                } catch(ParseException e) {
                    throw new Exception("srcConfmDe is not specified date format(yyMMdd)");
                }
            }
            // A CASH request with delngSe "0" is the only one in this block that may leave
            // instlmtMonth out.
            if (cardCashType.equals("CARD") || cardCashType.equals("UCARD")) {
                if(TextUtils.isEmpty(installmentMonths)) {
                    throw new Exception("instlmtMonth is empty");
                }
            }
        }
        // prdctNo and bizNo must come together. Both absent passes; one present alone, or either
        // empty, throws.
        if (productNo != null) {
            if (businessNo == null || businessNo.isEmpty()) {
                productNo = null;
                throw new Exception("bizNo is empty");
            }
        }
        // For example, bizNo given with prdctNo missing skips the first block and fails here with
        // "prdctNo is empty". prdctNo given with bizNo missing fails in the first block with
        // "bizNo is empty".
        if (businessNo != null) {
            if (productNo == null || productNo.isEmpty()) {
                businessNo = null;
                throw new Exception("prdctNo is empty");
            }
        }

    }

    /**
     * No defaults and no validation: strings stay null, flags false, counts zero.
     */
    public UriPaymentRequest() {}
}
