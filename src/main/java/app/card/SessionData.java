/*
 * Holds the strings of one card session. clear nulls eight of them, leaving stage and the session
 * reference. It then asks the session to release its fields, or calls System.gc when there is no
 * session.
 */
package app.card;

public final class SessionData {

    public String slipNo;
    public String pin;
    public String track;
    public String receiptNo;
    public String approvalCode;
    public String authCode;
    public String terminalId;
    public String merchantCode;

    public PaymentMessage session;
    public String stage;

    public final void clear() {
        approvalCode = null;
        receiptNo = null;
        track = null;
        pin = null;
        slipNo = null;
        authCode = null;
        terminalId = null;
        merchantCode = null;
        if (session != null)
            session.releaseFields();
        else
            System.gc();
    }

}
