/*
 * Drives one payment from an incoming URI to a callback URI. onCreate parses the request into
 * UriPaymentRequest, loads the merchant from storage, builds the amount and then waits for the
 * card reader. startUsbDevice leads to onComplete, which asks for device status;
 * onDongleInfoReceived then calls begin, which shows the start popup or goes straight to
 * takeInput. Card data arrives in onTrackData, and startPayment builds the request for the payment
 * kind and sends it on a worker thread. onReply turns the host reply into a success URL or hands
 * off to callbackPayFail, and onTimeout reverses a sent request. The flags started, finished and
 * reversed keep begin from running twice and stop late replies, late card data and repeated
 * failures once the flow has ended.
 */
package com.pridalia.finkiosk;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import app.card.IcCardRequest;
import app.card.MaskedCardRequest;
import app.card.MerchantInfo;
import app.card.ParsedResponse;
import app.card.PaymentBase;
import app.card.PaymentMessage;
import app.card.PlainRequest;
import app.card.ResponseBase;
import app.card.SimpleRequest;
import app.card.UriPaymentRequest;
import app.kiosk.handler.FieldFormatter;
import app.kiosk.handler.LogUploadThread;
import app.kiosk.handler.MessageHandler;
import app.kiosk.handler.PayActivityTask;
import app.kiosk.handler.PayCountDownTimer;
import app.kiosk.handler.ToastTask;
import app.kiosk.ui.ButtonBarView;
import app.kiosk.ui.CardNumberKeypad;
import app.kiosk.ui.ProgressView;
import app.kiosk.ui.SignatureView;
import app.storage.BizListStore;
import app.utils.ByteUtils;
import com.pridalia.finkiosk.modules.PosCallback;
import com.pridalia.finkiosk.modules.PosTransport;
import com.pridalia.finkiosk.modules.USBController;
import format.NumberFormatter;
import transaction.AppLog;
import transaction.SurchargeCalculator;
import transaction.TransactionType;

import java.util.HashMap;

/**
 * Payment screen, started by another app with a fpispfdk://pay URI. It reads a card (or takes a
 * cash-receipt number), sends the request to the payment host and opens the caller's
 * callbackAppUrl with the result.
 */
public class PayActivity extends FragmentActivity implements View.OnClickListener, PosCallback {
    public PayActivity activity = this;
    public String logTag = PayActivity.class.getSimpleName();
    public Toast toast;
    public Handler handler;
    /**
     * Set to 101 when a host reply arrives and back to 0 by onTimeout.
     */
    public int handlerState = 0;
    public PayCountDownTimer sharedNotifier;
    public View mainLayout;
    public RelativeLayout topLayout;
    public RelativeLayout bottomLayout;
    public ProgressView cardDialog;
    public ButtonBarView confirmDialog;
    public CardNumberKeypad cardInputView;
    public SignatureView cardMasker;
    public int pollCount;
    public int pollLimit;
    public int pollDelay;
    public String uiMessage;
    public String payTypeLabel;
    public String dongleStatusCode;
    public String incomeDeductionType;
    public String statusMessage;
    public String responseUrl;
    public boolean responseSuccess = false;
    /**
     * Null only when the URI failed validation in onCreate; callbackPayFail and showCardDialog
     * both check for that.
     */
    public UriPaymentRequest schemeParams;
    public Uri schemeUri;
    /**
     * Set in onTrackData, with the card number cut from the decoded track.
     */
    public CardResponse currentPayment;
    public MerchantInfo merchantInfo;
    /** NOCVMAmount of the merchant: totals above it need a signature. */
    long noCvmAmount;
    /**
     * Built in onCreate from the request. It stays null when onCreate ended early, which
     * showCardDialog checks before using it.
     */
    SurchargeCalculator amount;
    /** The request sent to the host: a PaymentBase or a ResponseBase. */
    Object request;
    /**
     * The raw record from the reader, kept by onTrackData. It stays null on the cash-number,
     * barcode and reference paths, which never read a card.
     */
    byte[] cardRecord;
    /**
     * Non-null only while a card read is pending. onTrackData nulls it, so a second record is
     * ignored.
     */
    CountDownTimer readTimer;
    /**
     * Set by begin, so onDongleInfoReceived, which may fire more than once, starts the flow only
     * once.
     */
    boolean started = false;
    /**
     * Set once an approval or a failure has been handled. Later replies and card records are then
     * dropped, and so are later failures unless reversed is set.
     */
    boolean finished = false;
    /**
     * Set by onTimeout before the cancel is sent. A late host reply is then ignored, and one more
     * failure can still go back to the caller.
     */
    boolean reversed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        mainLayout = findViewById(R.id.pay_main_layout);
        topLayout = findViewById(R.id.pay_top_layout);
        bottomLayout = findViewById(R.id.pay_bottom_layout);
        handler = new MessageHandler(this, Looper.getMainLooper(), 0);
        GlobalApplication.addActivity(this);
        schemeUri = getIntent().getData();
        // A URI that fails validation ends here with code 9999. schemeParams stays null, so
        // callbackPayFail falls back to reading callbackAppUrl straight from the raw URI.
        try {
            schemeParams = new UriPaymentRequest(schemeUri);
        } catch (Exception e) {
            callbackPayFail(e.getMessage(), 9999);
            return;
        }
        AppLog.log(this, "[Request_Scheme] : " + schemeUri);
        // Fails with 9998 when no usable merchant row exists, or when the URI's bizNo or prdctNo
        // differs from the stored one.
        if (!loadMerchant()) {
            callbackPayFail("인증된 사업장이 없습니다.", 9998);
            return;
        }
        // The total is supply + tax-exempt + VAT (UriPaymentRequest.totalAmount); the net part is all but the VAT.
        amount = new SurchargeCalculator(schemeParams.taxAmount,
                String.valueOf(schemeParams.totalAmount().doubleValue() - Double.parseDouble(schemeParams.vatAmount)), schemeParams.vatAmount);
        // The shared controller is switched to payment use and reports back to this activity;
        // onDestroy switches it back to SET.
        USBController controller = USBController.getInstance(this);
        controller.setMode(TransactionType.PAY);
        controller.setDongleListener(this);
        // There are three ways to start. With device info known and the reader connected, the flow
        // begins at once. Connected without info, it asks for status and onDongleInfoReceived
        // begins. Not connected, it opens the device and onComplete asks for status.
        if (controller.getDongleInfoItem() != null && controller.isConnected()) {
            begin();
        } else if (controller.isConnected()) {
            controller.sendCommandGetDeviceStatus();
        } else {
            controller.startUsbDevice();
        }
    }

    /** The confirmed BIZ_LIST row, as SetFragmentActivity.loadBusinessInfo chooses it. */
    boolean loadMerchant() {
        BizListStore store = new BizListStore(getApplicationContext());
        store.open();
        Cursor cursor = store.queryConfirmed();
        // The cursor is walked from the last row back to the first, and every row whose column1 is
        // not "Y" overwrites merchantInfo and noCvmAmount. The row that remains is therefore the
        // earliest such row in cursor order: with rows A, B and C where only C is "Y", the result
        // is A.
        if (cursor != null && cursor.moveToLast()) {
            do {
                if (!"Y".equals(cursor.getString(cursor.getColumnIndexOrThrow(store.column1)))) {
                    merchantInfo = new MerchantInfo(column(cursor, store.columnTerminalNumber), column(cursor, store.columnBizNumber),
                            column(cursor, store.columnBizName), column(cursor, store.columnOwnersName), column(cursor, store.columnBizAddress),
                            column(cursor, store.columnBizCallNumber), column(cursor, store.columnPosNumber), column(cursor, store.columnKeyIndex),
                            column(cursor, store.columnDestpk));
                    noCvmAmount = Long.parseLong(column(cursor, store.columnNocvmAmount));
                }
            } while (cursor.moveToPrevious());
        }
        store.close();
        // A bizNo or prdctNo absent from the URI matches any merchant, while a present one must
        // equal the stored value exactly. With no usable row the result is false.
        return merchantInfo != null
                && (schemeParams.businessNo == null || schemeParams.businessNo.equals(merchantInfo.bizNo))
                && (schemeParams.productNo == null || schemeParams.productNo.equals(merchantInfo.productNo));
    }

    static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    /** The reader is connected: ask first when the caller wants a start popup. */
    void begin() {
        // started is set before either branch, so a later onDongleInfoReceived cannot open the
        // popup or start the read a second time.
        started = true;
        if ("Y".equals(schemeParams.startPopup)) {
            handler.sendEmptyMessage(10006);
        } else {
            takeInput();
        }
    }

    boolean isCancel() {
        // delngSe "0" is the cancel kind, the same value for which UriPaymentRequest demands the
        // original approval number and date.
        return "0".equals(schemeParams.transactionType);
    }

    /** Card, Kakao Pay or reference payments read the card or code; a cash receipt takes a number. */
    void takeInput() {
        // The total is formatted without grouping or fraction digits, e.g. 1100 becomes "1100",
        // before NumberFormatter.pad fits it for the read command.
        String total = NumberFormatter.format(amount.getTotal().doubleValue(), "##########");
        // A cash number in the URI skips both the keypad and the reader, and useCashPad picks the
        // keypad. A cash receipt with neither falls through to the card read below.
        if ("CASH".equals(schemeParams.cardCashType) && !ByteUtils.isEmpty(schemeParams.cashNum)) {
            startPayment(schemeParams.cashNum);
        } else if ("CASH".equals(schemeParams.cardCashType) && schemeParams.useCashPad) {
            incomeDeductionType = "현금영수증 번호를 입력해 주세요.";
            handler.sendEmptyMessage(10002);
        } else {
            payTypeLabel = isCancel() ? "결제 취소" : "CASH".equals(schemeParams.cardCashType) ? "현금영수증" : "카드 결제";
            uiMessage = "카드를 읽혀 주세요.";
            handler.sendEmptyMessage(10000);
            // A reference number or barcode needs no card, so the request is sent at once and no
            // read timer is started. readTimer then stays null, which also makes onTrackData
            // ignore any record.
            if (!ByteUtils.isEmpty(schemeParams.referenceNo) || !ByteUtils.isEmpty(schemeParams.barcodeNum)) {
                uiMessage = "결제 정보를 전달 중 입니다.";
                startPayment("");
                return;
            }
            // readTimeout seconds become milliseconds, e.g. "30" gives a 30000 ms timer that ticks
            // every 1000 ms.
            final int seconds = Integer.parseInt(schemeParams.readTimeout);
            readTimer = new CountDownTimer(seconds * 1000L, 1000L) {
                @Override
                public void onTick(long left) {
                    // The remaining whole seconds come from integer division, e.g. 29500 ms left
                    // shows "29".
                    dongleStatusCode = String.valueOf(left / 1000L);
                    updateUiMessage();
                }

                @Override
                public void onFinish() {
                    // The timer only fires when no card record arrived first, because onTrackData
                    // cancels and nulls it.
                    callbackPayFail("카드 읽기 시간이 초과 되었습니다.", 9997);
                }
            };
            readTimer.start();
            USBController.getInstance(this).sendCommandReadCard(NumberFormatter.pad(total, "0000000000"));
        }
    }

    /** The card dialog inside mainLayout, with its cancel button when the caller wants one. */
    public void showCardDialog() {
        ProgressView dialog = new ProgressView(this);
        LayoutInflater.from(this).inflate(R.layout.component_progress_dialog, dialog);
        dialog.progressView = dialog.findViewById(R.id.progress_text);
        dialog.timerView = dialog.findViewById(R.id.title_text3);
        dialog.cancelButton = dialog.findViewById(R.id.cancel_btn);
        dialog.confirmButton = dialog.findViewById(R.id.confirm);
        dialog.buttonBar = dialog.findViewById(R.id.progress_button_bar);
        dialog.contentLayout = dialog.findViewById(R.id.progress_content);
        dialog.singleButton = dialog.findViewById(R.id.progress_spacer);
        // The cancel button follows useCancelBtn for now; startPayment hides it once the request
        // has been sent.
        dialog.setUseCancelBtn(schemeParams != null && schemeParams.useCancelBtn);
        dialog.setClickListener(this);
        ((TextView) dialog.findViewById(R.id.title_text2)).setText(amount == null ? "" : NumberFormatter.format(amount.getTotal().doubleValue(), "#,###") + "원");
        // The dialog is four fifths of the screen width, e.g. 864 px on a 1080 px display, with a
        // fixed 600 px height, centred in mainLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 4 / 5, 600);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialog.setLayoutParams(params);
        ((RelativeLayout) mainLayout).addView(dialog);
        cardDialog = dialog;
    }

    /** The start popup: confirm goes on to the payment, cancel returns the cancel to the caller. */
    public void showConfirmDialog() {
        ButtonBarView dialog = new ButtonBarView(this);
        LayoutInflater.from(this).inflate(R.layout.component_confirm_dialog, dialog);
        dialog.confirmButton = dialog.findViewById(R.id.confirm);
        dialog.cancelButton = dialog.findViewById(R.id.cancel);
        ((TextView) dialog.findViewById(R.id.progress_title_text)).setText(isCancel() ? "결제 취소" : "결제");
        ((TextView) dialog.findViewById(R.id.prompt_text)).setText(NumberFormatter.format(amount.getTotal().doubleValue(), "#,###") + "원을 진행 하시겠습니까?");
        dialog.setClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 600);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialog.setLayoutParams(params);
        // mainLayout is set visible before the popup is added, so the popup shows even if the
        // layout was hidden.
        mainLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout) mainLayout).addView(dialog);
        confirmDialog = dialog;
    }

    public void updateUiMessage() {
        handler.sendEmptyMessage(10001);
    }

    public void showMessage(String message, int duration) {
        runOnUiThread(new ToastTask(this, message, duration, 0));
    }

    @Override
    public void onClick(View view) {
        // The confirm path removes the popup before takeInput, so the card dialog or keypad takes
        // its place.
        if (confirmDialog != null && view == confirmDialog.confirmButton) {
            ((RelativeLayout) mainLayout).removeView(confirmDialog);
            takeInput();
        } else if (confirmDialog != null && view == confirmDialog.cancelButton || cardDialog != null && view == cardDialog.cancelButton) {
            // Reached from either the popup's or the card dialog's cancel button, since && binds
            // before ||. Both report code 9996.
            callbackPayFail("사용자가 결제를 취소 하였습니다.", 9996);
        } else if (cardInputView != null && view == cardInputView.confirmButton) {
            String number = cardInputView.cardNum == null ? "" : cardInputView.cardNum.toString();
            // A keypad entry shorter than 10 characters, e.g. nine digits, is refused without
            // sending; ten or more go to startPayment as the cash number.
            if (number.length() < 10) {
                runOnUiThread(new PayActivityTask(this, 4));
                return;
            }
            handler.sendEmptyMessage(10003);
            startPayment(number);
        } else if (cardInputView != null && view == cardInputView.cancelButton) {
            handler.sendEmptyMessage(10003);
            runOnUiThread(new PayActivityTask(this, 5));
        } else if (cardMasker != null && view == cardMasker.confirmButton) {
            // signInProgress is cleared before the follow-up task is posted, so code that reads it
            // sees the signature as finished.
            AppLog.signInProgress = false;
            runOnUiThread(new PayActivityTask(this, 3));
        } else if (cardMasker != null && view == cardMasker.cancelButton) {
            handler.sendEmptyMessage(10005);
            callbackPayFail("사용자가 서명을 취소 하였습니다.", 9996);
        }
    }

    /** The reader's card record: a signature first when the amount needs one, then the request. */
    @Override
    public void onTrackData(byte[] record) {
        // The work is posted to the UI thread, so flags and views are touched on the same thread
        // as the clicks and onReply.
        runOnUiThread(() -> {
            // The record is dropped when the flow has ended or no read is pending: on the
            // reference and barcode paths, or for a second record.
            if (finished || readTimer == null) {
                return;
            }
            readTimer.cancel();
            readTimer = null;
            cardRecord = record;
            // Two characters at offset 19 give the length of the Base64 track that starts at
            // offset 21; e.g. "40" means the next 40 characters are decoded.
            int length = Integer.parseInt(ByteUtils.readCString(record, 19, 2));
            String track = new String(android.util.Base64.decode(ByteUtils.readCString(record, 21, length), android.util.Base64.NO_WRAP));
            currentPayment = new CardResponse(USBController.getInstance(this).getDongleInfoItem());
            // The card number is the decoded track up to its first '=', e.g.
            // "1234567812345678=2512" gives "1234567812345678".
            currentPayment.cardNumber = track.substring(0, track.indexOf('='));
            // A signature is asked only for non-cash payments with useSignPad when the total is
            // above noCvmAmount. longValue drops the fraction, so with a limit of 50000 a total of
            // 50000.9 needs no signature but 50001 does.
            if (!"CASH".equals(schemeParams.cardCashType) && schemeParams.useSignPad && amount.getTotal().longValue() > noCvmAmount) {
                AppLog.signInProgress = true;
                handler.sendEmptyMessage(10004);
            } else {
                uiMessage = "결제 정보를 전달 중 입니다.";
                updateUiMessage();
                startPayment("");
            }
        });
    }

    /** The merchant's record for the host messages: the reader's record with the business. */
    CardResponse terminal() {
        // Built fresh on every call, so onTimeout gets a record with the same merchant fields
        // without reusing the object that went into the original request.
        CardResponse terminal = new CardResponse(USBController.getInstance(this).getDongleInfoItem());
        terminal.extra = merchantInfo.bizNo;
        terminal.track3 = merchantInfo.catId;
        terminal.productNumber = merchantInfo.productNo;
        return terminal;
    }

    /**
     * Builds the request for the payment kind and sends it to the host on a thread of its own.
     * extra is the signature data after a signature, or the cash-receipt number.
     */
    public void startPayment(String extra) {
        boolean cancel = isCancel();
        // The map carries the original approval, the cancel type and uscMuf only to ParsedResponse
        // and IcCardRequest; the other request kinds set their fields directly.
        HashMap<String, String> map = new HashMap<>();
        map.put("원승인번호", schemeParams.sourceConfirmNo);
        map.put("원승인일자", schemeParams.sourceConfirmDate);
        map.put("취소유형", "1");
        map.put("USC_MUF", schemeParams.uscMuf);
        CardResponse terminal = terminal();
        String message;
        try {
            // The branches are taken in priority order: cash with a read card, cash by number,
            // barcode, reference number, and then the marker in the card record chooses swipe or
            // IC.
            if ("CASH".equals(schemeParams.cardCashType) && cardRecord != null) {
                request = new ParsedResponse(this, cancel, terminal, amount, cardRecord, false, map);
                message = ((ResponseBase) request).session.buildRequest() + ((ResponseBase) request).responseToken;
            } else if ("CASH".equals(schemeParams.cardCashType)) {
                // Without a number the receipt is self-issued to the tax office's number.
                String cashNumber = ByteUtils.isEmpty(extra) ? "0100001234" : extra;
                MaskedCardRequest cash = new MaskedCardRequest();
                cash.activity = this;
                cash.amount = amount;
                cash.initFrom(terminal);
                // The number plus '=' is padded with spaces to 37 characters, e.g. "1234567890="
                // (11 characters) gets 26 spaces; a longer value is not cut.
                cash.gateway = FieldFormatter.fitLength(cashNumber + "=", 37, new StringBuilder(cashNumber + "="));
                cash.batchId = "K";
                // "01" is chosen only for a ten-digit number that does not start with 0, e.g.
                // "1234567890". "0101234567" or an eleven-digit number gives "00".
                cash.sequenceNo = cashNumber.length() == 10 && !cashNumber.startsWith("0") ? "01" : "00";
                if (cancel) {
                    // srcConfmNo is non-empty on a cancel because UriPaymentRequest enforces it
                    // for delngSe "0", so the StringBuilder never receives null here.
                    cash.readerId = FieldFormatter.fitLength(schemeParams.sourceConfirmNo, 12, new StringBuilder(schemeParams.sourceConfirmNo));
                    cash.terminalId = schemeParams.sourceConfirmDate;
                    cash.hashB = "1";
                }
                cash.applyMuf(schemeParams.uscMuf);
                cash.setFlag(amount.surchargeAmount.doubleValue() > 0.0);
                // The token joins the cash fields in this fixed order. It must be built before the
                // session, because its length is passed to PaymentMessage below.
                cash.responseToken = cash.cryptoType + cash.gateway + cash.batchId + cash.sequenceNo + cash.processCode + cash.amountField
                        + cash.dateField + cash.sessionId + cash.readerId + cash.terminalId + cash.merchantId + cash.flagA + cash.flagB
                        + cash.hashA + cash.hashB + cash.zoneCode + cash.statusText + cash.secretKey + cash.keyCheck + cash.tokenValue;
                cash.session = new PaymentMessage(this, cancel ? "0" : " ", cancel ? "K6" : "K5", "KK", "", terminal, cash.responseToken.length(), 0);
                request = cash;
                message = cash.session.buildRequest() + cash.responseToken;
            } else if (!ByteUtils.isEmpty(schemeParams.barcodeNum)) {
                SimpleRequest kakao = new SimpleRequest();
                kakao.activity = this;
                kakao.tag = logTag;
                kakao.amount = amount;
                kakao.terminal = terminal;
                kakao.initFromReference(schemeParams.barcodeNum, true);
                originalApproval(kakao);
                kakao.typeCode = "B";
                kakao.extraH = "";
                kakao.fullRecord = kakao.buildApprovalText();
                kakao.session = new PaymentMessage(this, cancel ? "0" : " ", cancel ? "D2" : "D1", kakao.extraH, terminal, kakao.fullRecord.length());
                request = kakao;
                message = kakao.getSecondaryCode();
            } else if (!ByteUtils.isEmpty(schemeParams.referenceNo)) {
                request = new IcCardRequest(this, cancel, terminal, amount, schemeParams.referenceNo, map);
                message = ((PaymentBase) request).getSecondaryCode();
            } else if (cardRecord[21 + Integer.parseInt(ByteUtils.readCString(cardRecord, 19, 2))] == 'S') {
                PlainRequest swipe = new PlainRequest();
                swipe.activity = this;
                swipe.tag = logTag;
                swipe.amount = amount;
                swipe.terminal = terminal;
                swipe.retryCount = installment();
                swipe.loadFromBytes(cardRecord);
                originalApproval(swipe);
                swipe.fullRecord = swipe.buildCardText();
                swipe.session = new PaymentMessage(this, cancel ? "0" : " ", cancel ? "D2" : "D1", "CC", "", terminal, swipe.fullRecord.length(), 0);
                request = swipe;
                message = swipe.getSecondaryCode();
            } else {
                request = new IcCardRequest(this, cancel, false, terminal, amount, installment(), cardRecord, map);
                message = ((PaymentBase) request).getSecondaryCode();
            }
        } catch (RuntimeException e) {
            // Any runtime failure while building, such as a non-numeric instlmtMonth in
            // installment(), ends with code 9995 before anything is sent.
            callbackPayFail("결제 요청을 만들 수 없습니다. " + e.getMessage(), 9995);
            return;
        }
        // Signature data is appended after the request for card payments. For cash the number is
        // already inside the request, so extra is not appended again.
        final String sent = message + (extra.isEmpty() || "CASH".equals(schemeParams.cardCashType) ? "" : extra);
        // Once the request is out it cannot be called back, so the card dialog offers no cancel.
        if (cardDialog != null) {
            cardDialog.setUseCancelBtn(false);
        }
        handler.sendEmptyMessage(100);
        // The host call blocks, so it runs on its own thread, and the reply is posted back so that
        // onReply runs on the UI thread alongside the flags.
        new Thread(() -> {
            byte[] reply = PosTransport.getInstance(this).sendRequest(sent);
            runOnUiThread(() -> onReply(reply));
        }).start();
    }

    /** A cancel carries the original approval number, fitted to 12, and its date. */
    void originalApproval(PaymentBase base) {
        // Only cancels set these two fields; approval requests leave refNumber and dateText
        // untouched.
        if (isCancel()) {
            base.refNumber = FieldFormatter.fitLength(schemeParams.sourceConfirmNo, 12, new StringBuilder(schemeParams.sourceConfirmNo));
            base.dateText = schemeParams.sourceConfirmDate;
        }
    }

    int installment() {
        // An empty value means 0 months, e.g. "" gives 0 and "3" gives 3.
        return ByteUtils.isEmpty(schemeParams.installmentMonths) ? 0 : Integer.parseInt(schemeParams.installmentMonths);
    }

    /** The host's reply: the approval goes back to the caller, a refusal with its code and message. */
    void onReply(byte[] reply) {
        // A reply that arrives after the flow ended, or after onTimeout reversed the request, is
        // dropped.
        if (finished || reversed) {
            return;
        }
        handlerState = 101;
        handler.sendEmptyMessage(101);
        // The host message is 16 bytes at offset 1062, so a reply must hold at least 1062 + 16 =
        // 1078 bytes. A null or shorter reply ends with 9994.
        if (reply == null || reply.length < 1078) {
            callbackPayFail("서버와 통신 실패. 네트워크를 확인 해 주세요.", 9994);
            return;
        }
        String hostMessage = ByteUtils.decodeEucKr(reply, 1062, 16).trim();
        String approval;
        String approvalDate;
        String cardNo;
        PaymentMessage session;
        // PaymentBase and ResponseBase requests keep the approval number, date and card number in
        // different fields, so each is read through its own type.
        if (request instanceof PaymentBase) {
            PaymentBase base = (PaymentBase) request;
            base.parseResponse(reply);
            session = base.session;
            approval = base.approvalCode;
            approvalDate = base.settleDate;
            cardNo = base.displayKey;
        } else {
            ResponseBase base = (ResponseBase) request;
            base.parseResponse(reply);
            session = base.session;
            approval = base.authCode;
            approvalDate = base.cardData;
            cardNo = request instanceof MaskedCardRequest ? ((MaskedCardRequest) request).maskedCardNumber() : ((ParsedResponse) request).payer;
        }
        String code = (String) session.terminalCode;
        // Any code other than "0000" goes back to the caller as the result code, together with the
        // host message; a blank code becomes 9993.
        if (!"0000".equals(code)) {
            callbackPayFail(hostMessage, Integer.parseInt(code.trim().isEmpty() ? "9993" : code.trim()));
            return;
        }
        responseSuccess = true;
        // appendQueryParameter encodes each value. The amounts go back exactly as the caller sent
        // them, while totAmt is the computed total without grouping, e.g. "1100".
        responseUrl = Uri.parse(schemeParams.callbackAppUrl).buildUpon()
                .appendQueryParameter("resultCode", "0000")
                .appendQueryParameter("resultMsg", hostMessage)
                .appendQueryParameter("cardCashSe", schemeParams.cardCashType)
                .appendQueryParameter("delngSe", schemeParams.transactionType)
                .appendQueryParameter("confmNo", approval == null ? "" : approval.trim())
                .appendQueryParameter("confmDe", approvalDate == null ? "" : approvalDate.trim())
                .appendQueryParameter("cardNo", cardNo == null ? "" : cardNo.trim())
                .appendQueryParameter("splpc", schemeParams.supplyAmount)
                .appendQueryParameter("vat", schemeParams.vatAmount)
                .appendQueryParameter("taxxpt", schemeParams.taxAmount)
                .appendQueryParameter("totAmt", NumberFormatter.format(amount.getTotal().doubleValue(), "##########"))
                .build().toString();
        AppLog.log(this, "[Response] " + code + " " + approval);
        // finished is set before the callback task, so a later failure goes through only once the
        // request has been reversed.
        finished = true;
        runOnUiThread(new PayActivityTask(this, 7));
    }

    /** The failure goes back to the caller when its URL is known; the log is archived and the screen closes. */
    public void callbackPayFail(String message, int code) {
        // The first failure ends the flow and later ones are ignored. The exception is while
        // reversed is set, which lets the reversal report even after an approval already set
        // finished.
        if (finished && !reversed) {
            return;
        }
        finished = true;
        statusMessage = message;
        // The timer is cancelled but not nulled; it is finished, set above, that makes onTrackData
        // ignore a later record.
        if (readTimer != null) {
            readTimer.cancel();
        }
        AppLog.log(this, "[Fail] " + code + " " + message);
        // When the URI failed validation, schemeParams is null and the URL is read straight from
        // the raw query. With no URL at all nothing is opened, but the log upload below still
        // starts.
        String callback = schemeParams != null ? schemeParams.callbackAppUrl
                : schemeUri == null ? null : schemeUri.getQueryParameter("callbackAppUrl");
        if (!ByteUtils.isEmpty(callback)) {
            responseUrl = Uri.parse(callback).buildUpon()
                    .appendQueryParameter("resultCode", String.valueOf(code))
                    .appendQueryParameter("resultMsg", message)
                    .build().toString();
            runOnUiThread(new PayActivityTask(this, 7));
        }
        new LogUploadThread(0, this).start();
    }

    /** A request is out and not yet reversed. */
    public boolean isRetryAllowed() {
        return request != null && !reversed;
    }

    /**
     * The host did not answer in time, or the caller could not take the approval: the request is
     * reversed with a net cancel carrying its serial, and the failure goes back to the caller.
     */
    @Override
    public void onTimeout() {
        handlerState = 0;
        if (!isRetryAllowed()) {
            return;
        }
        // reversed is set before the thread starts, so a second timeout returns at isRetryAllowed
        // and a late reply is dropped in onReply.
        reversed = true;
        final Object sent = request;
        // The merchant record is built here, before the thread starts, and attached to the sent
        // request so the cancel carries the same business fields.
        final CardResponse terminal = terminal();
        new Thread(() -> {
            String reversal;
            if (sent instanceof PaymentBase) {
                ((PaymentBase) sent).setTerminal(terminal);
                reversal = ((PaymentBase) sent).getPrimaryCode();
            } else {
                ((ResponseBase) sent).setTerminal(terminal);
                reversal = ((ResponseBase) sent).session.buildCancelRequest() + ((ResponseBase) sent).responseToken;
            }
            // The reversal's reply is not read; the failure is reported however the host answers.
            PosTransport.getInstance(this).sendRawRequest(reversal);
            statusMessage = "승인 응답이 없어 결제를 취소 하였습니다.";
            runOnUiThread(new PayActivityTask(this, 6));
        }).start();
    }

    /** The reader is open: its status tells the record the host messages carry. */
    @Override
    public void onComplete() {
        USBController.getInstance(this).sendCommandGetDeviceStatus();
    }

    @Override
    public void onMessage(String message) {
        showMessage(message, 0);
    }

    @Override
    public void onResult(CardErrorInfo info) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
        showMessage("리더기 플러그 끊김", 0);
    }

    @Override
    public void onStateChanged(boolean state) {
    }

    /** The reader gave no status in time and was reset: the payment ends. */
    @Override
    public void onCancelled() {
        callbackPayFail("리더기로 부터 정보 가져오기 실패", 9992);
    }

    @Override
    public void onCardEvent(CardResponse response) {
    }

    @Override
    public void onBytesReceived(byte[] data) {
    }

    @Override
    public void onSendData(byte[] message) {
    }

    @Override
    public void onResponseData(byte[] data) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onPacketReceived(byte[] buffer) {
    }

    @Override
    public void onDongleInfoReceived(CardResponse info) {
        runOnUiThread(() -> {
            // Status replies can arrive again later; started and finished limit begin to the first
            // one that comes before the flow ends.
            if (!started && !finished) {
                begin();
            }
        });
    }

    @Override
    public void onKeyExchangeComplete() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (readTimer != null) {
            readTimer.cancel();
        }
        if (sharedNotifier != null) {
            sharedNotifier.cancel();
        }
        // The shared controller goes back to SET mode. The listener is cleared only if it is still
        // this activity, so a newer screen's listener survives.
        USBController.getInstance(this).setMode(TransactionType.SET);
        if (USBController.mDongleListener == this) {
            USBController.getInstance(this).setDongleListener(null);
        }
        GlobalApplication.activityStack.remove(this);
    }
}
