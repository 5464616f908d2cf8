/*
 * Keeps date and time as given and decodes content from hex with the platform default charset; the
 * result hex is decoded, then dropped.
 */
package app.dongle;

import app.utils.ByteUtils;

public final class TransactionRecord {
    public final String content;
    public final String date;
    public final String time;

    public TransactionRecord(String date, String time, String contentHex, String resultHex) {
        this.date = date;
        this.time = time;
        this.content = new String(ByteUtils.hexToBytes(contentHex));
        new String(ByteUtils.hexToBytes(resultHex));
    }
}
