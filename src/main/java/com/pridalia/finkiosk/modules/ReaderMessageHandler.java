/*
 * Decodes Bluetooth card-reader traffic delivered as Android Messages and turns it into numbered
 * messages for the session's UI handler, working in one of three modes fixed at construction. In
 * mode 0, inbound frames (what 2) are checked and routed by the sum of their command byte and
 * request-type byte. Each route updates shared BluetoothSession state such as statusInfo,
 * dongleInfo and serialNumber, writes preferences through ContentHolder, and may call session
 * methods like queryDeviceInfo or initDevice. Mode 2, and any other mode except 0 and 1, restarts
 * or cancels the static retry and session timers held on BluetoothSession. In mode 0,
 * readerManager.uiHandler must be set before messages arrive, or every message is dropped.
 */
package com.pridalia.finkiosk.modules;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import app.card.RawPacket;
import com.pridalia.finkiosk.R;
import connector.BluetoothConnector;
import app.utils.ByteUtils;
import app.utils.ContentHolder;
import app.utils.HexTextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** 리더기 메세지 핸들러 */
public final class ReaderMessageHandler extends Handler {
    /**
     * Selects the branch of handleMessage: 0 decodes reader traffic, 1 does nothing useful, and
     * every other value runs the timer-control branch.
     */
    public final int mode;
    /**
     * The session that every branch reads and writes through its handlers, fields and methods; it
     * is never null-checked here, so it must be non-null.
     */
    public final BluetoothSession readerManager;

    /**
     * Uses Handler's no-argument constructor, which binds to the calling thread's Looper, so this
     * must be constructed on a thread that has one.
     */
    public ReaderMessageHandler(BluetoothSession readerManager, int mode) {
        this.mode = mode;
        this.readerManager = readerManager;
    }

    // 타이머 메세지 처리용 (mode 2)
    public ReaderMessageHandler(BluetoothSession readerManager, Looper looper) {
        // The explicit looper makes timer messages run on that looper's thread no matter which
        // thread built the handler.
        super(looper);
        mode = 2;
        this.readerManager = readerManager;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only mode is switched on here; msg.what is interpreted differently inside each mode.
        switch (this.mode) {
            case 0:
                // Status and error notices built from this Message go to uiHandler; decoded
                // results use the separate sendMsg created further down.
                Message send = new Message();
                // Without a UI handler the message is ignored outright, so frames arriving before
                // uiHandler is assigned are lost rather than queued.
                if (this.readerManager.uiHandler == null) {
                    return;
                }
                switch (msg.what) {
                    case 3: {
                        // construct a string from the buffer
                        byte[] writeBuf = (byte[]) msg.obj;
                        String btAddress = this.readerManager.address;
                        StringBuilder readMessage = new StringBuilder();
                        // Each byte is masked with 0xFF before formatting, so a signed byte of -95
                        // prints as "A1 " instead of a negative number.
                        for (int i = 0; i < writeBuf.length; i++) {
                            readMessage.append(String.format("%02X ", (int) (0xFF & writeBuf[i])));
                        }
                        break;
                    }

                    // An inbound frame; msg.obj must be a byte array, or the cast throws.
                    case 2: {
                        byte[] readBuf = (byte[]) msg.obj;

                        // A first byte of 13 is reported as a reader fault (what 44, asking the
                        // user to power-cycle the reader), and no further parsing happens.
                        if (13 == readBuf[0]) {
                            if (this.readerManager.uiHandler != null) {
                                send.what = 44;
                                send.obj = "리더기 에러 발생하였습니다. 리더기 전원을 껐다 켜서 다시 연결 해 주시기 바랍니다.";
                                this.readerManager.uiHandler.sendMessage(send);
                            }
                            break;
                        }

                        // readBuf 에서 마지막 0x03 의 위치
                        int crIndex = 0;
                        // The whole buffer is scanned and the last byte equal to 3 wins, so a 3
                        // inside the payload is overtaken by a later one; with no 3 at all,
                        // crIndex stays 0.
                        for (int j = 0; j < readBuf.length; j++) {
                            if (3 == readBuf[j]) {
                                crIndex = j;
                            }
                        }

                        // Rejects frames whose last 3 sits before index 9, including frames
                        // without any; e.g. a buffer whose only 3 is at index 5 gets the
                        // invalid-data notice (what 44).
                        if (crIndex < 9) {
                            send.what = 44;
                            send.obj = "리더기로 부터 잘못된 데이터가 발생 되었습니다. 리더기 전원을 껐다 켜서 다시 연결 해 주시기 바랍니다.";
                            this.readerManager.uiHandler.sendMessage(send);
                            break;
                        }
                        // Header bytes are read at fixed positions: 6 is the command, 7 and 8 are
                        // request/response bytes, and 9 is the request type.
                        byte bRequestCmd = readBuf[7];
                        byte bResponseCmd = readBuf[8];
                        byte bCommand = readBuf[6];
                        if (readBuf.length < 9) {
                            break;
                        }
                        byte bRequestType = readBuf[9];
                        app.bytes.ByteUtils.appendHexByte(bCommand);
                        app.bytes.ByteUtils.appendHexByte(bRequestType);
                        ByteUtils.bytesToHex(readBuf);

                        // Only commands -31, -29 and -27 are decoded. Any other command goes to
                        // the UI as what 34, and command 21 gets the key-exchange-failure text
                        // instead of the generic code.
                        if (bCommand != -31 && bCommand != -29 && bCommand != -27) {
                            send.what = 34;
                            if (bCommand == 21) {
                                send.obj = "키교환 실패. 고객센터에 문의주세요.";
                            } else {
                                send.obj = "ERROR_DONGLE_ETC";
                            }
                            this.readerManager.uiHandler.sendMessage(send);
                            break;
                        }

                        Handler sessionHandler = this.readerManager.sessionHandler;

                        // blockSize reuses bytes 7 and 8 (the same two bytes read above as
                        // bRequestCmd and bResponseCmd) as a two-byte integer; cases 35/37 use it
                        // as the payload length, and cases 34 and -14 pass it into CardResponse.
                        int blockSize = ByteUtils.readInt(readBuf, 7, 2);

                        // A fresh Message is used for every result, because a Message handed to
                        // sendMessage belongs to the target queue and cannot be reused.
                        Message sendMsg = new Message();

                        // The route key is the signed sum, so different byte pairs can share a
                        // case. For example, command -29 with type 64 gives 35, and command -31
                        // with type 33 gives 2, the same key as command -27 with type 29.
                        int requestResponseCmd = bCommand + bRequestType;
                        switch (requestResponseCmd) {
                            // For every route that reads a status, byte 10 is the result code and
                            // bytes 11 to 14 hold the detailed status code.
                            case -32: {
                                app.bytes.ByteUtils.toHexString(readBuf);
                                int tErrCode = ByteUtils.readInt(readBuf, 11, 4);
                                Handler uiHandler = this.readerManager.uiHandler;
                                if (null != uiHandler) {
                                    byte resultCode = readBuf[10];
                                    // Result 0 stores the detail code as statusInfo and forwards
                                    // it as what 23.
                                    if (resultCode == 0) {
                                        this.readerManager.statusInfo = new CardErrorInfo(tErrCode);
                                        sendMsg.what = 23;
                                        sendMsg.obj = this.readerManager.statusInfo;
                                        uiHandler.sendMessage(sendMsg);
                                    } else if (-50 == resultCode) {
                                        // Result -50 with a detail code in the inclusive range
                                        // 0xB8020 to 0xB8030 yields a RawPacket as what 36; codes
                                        // in that range other than the three handled below send an
                                        // empty RawPacket.
                                        if (tErrCode >= 0xB8020 && tErrCode <= 0xB8030) {
                                            sendMsg.what = 36;
                                            RawPacket inputData = new RawPacket();
                                            String tag = RawPacket.class.getSimpleName();
                                            if (tErrCode == 0xB8021 || tErrCode == 0xB8024) {
                                                // The header length is the two-byte value at 15, and
                                                // the position byte comes right after the header.
                                                // For example, a header length of 4 makes this read
                                                // index 21.
                                                inputData.length = HexTextUtils.readUnsigned(readBuf, HexTextUtils.readUnsigned(readBuf, 15, 2) + 17, 1);
                                                Log.d(tag, "input password position : " + inputData.length);
                                            } else if (tErrCode == 0xB8023) {
                                                int headerLength = HexTextUtils.readUnsigned(readBuf, 15, 2);
                                                // Both reads are bounds-checked with fits. With a
                                                // header length of 4 and a byte of 3 at index 21,
                                                // indices 22 to 24 are copied into inputData.data;
                                                // if either check fails, the packet is still sent,
                                                // but with no data.
                                                if (fits(readBuf, 17 + headerLength, 1)) {
                                                    int dataLength = HexTextUtils.readUnsigned(readBuf, 17 + headerLength, 1);
                                                    if (fits(readBuf, headerLength + 18, dataLength)) {
                                                        inputData.data = new byte[dataLength];
                                                        HexTextUtils.bytesToHexRange(readBuf, 0, readBuf.length);
                                                        System.arraycopy(readBuf, headerLength + 18, inputData.data, 0, dataLength);
                                                        HexTextUtils.bytesToHex(inputData.data);
                                                    }
                                                }
                                            }
                                            sendMsg.obj = inputData;
                                            this.readerManager.uiHandler.sendMessage(sendMsg);
                                        } else {
                                            // Result -50 with a detail code outside that range is
                                            // handled like a success: it is forwarded as status
                                            // what 23.
                                            this.readerManager.statusInfo = new CardErrorInfo(tErrCode);
                                            sendMsg.what = 23;
                                            sendMsg.obj = this.readerManager.statusInfo;
                                            uiHandler.sendMessage(sendMsg);
                                        }
                                    } else {
                                        // Any other result code is left to the session's own
                                        // result display.
                                        this.readerManager.showResultCode(readBuf);
                                    }
                                }
                                break;
                            }

                            case 18: {
                                // Forwarded raw as what 32, with no status check.
                                sendMsg.what = 32;
                                sendMsg.obj = readBuf;
                                this.readerManager.uiHandler.sendMessage(sendMsg);
                                break;
                            }

                            case 35:
                            case 37: {
                                app.bytes.ByteUtils.toHexString(readBuf);
                                int errCode = ByteUtils.readInt(readBuf, 11, 4); //상태 상세코드
                                // statusInfo is rebuilt before the result check, so the failure
                                // branch below also leaves it reflecting this frame.
                                this.readerManager.statusInfo = new CardErrorInfo(errCode);

                                if (readBuf[10] == 0) {
                                    // The PIN result is saved and device info is requested before
                                    // the payload is parsed, so both stay in effect even if
                                    // parsing below rejects the packet.
                                    ContentHolder.getInstance(this.readerManager.context).savePinResult(this.readerManager.bluetoothDevice.getName(), true);
                                    this.readerManager.queryDeviceInfo();
                                    if (this.readerManager.uiHandler != null) {
                                        ByteUtils.spaces(12);
                                        ByteUtils.spaces(10);
                                        ByteUtils.spaces(2);

                                        // The payload starts at index 11 and must be at least 8
                                        // bytes; e.g. blockSize 40 needs a buffer of at least 51
                                        // bytes.
                                        if (blockSize < 8 || !fits(readBuf, 11, blockSize)) {
                                            sendInvalidPacket(sendMsg);
                                            break;
                                        }
                                        // Payload layout: bytes 4 and 5 hold a sub-command,
                                        // followed by three fields, each with a two-character
                                        // length read as text and then the data.
                                        byte[] cmdPack = new byte[blockSize];
                                        System.arraycopy(readBuf, 11, cmdPack, 0, blockSize);
                                        HexTextUtils.bytesToHex(cmdPack);
                                        int subCmd = ByteUtils.readInt(cmdPack, 4, 2);

                                        // Lengths are parsed as decimal text with Integer.valueOf,
                                        // which throws NumberFormatException on non-digits;
                                        // nothing here catches it. For example, "05" means 5 bytes
                                        // at 8 to 12, with the next length at 13 and 14.
                                        int len = Integer.valueOf(HexTextUtils.readCStringRange(cmdPack, 6, 2));
                                        if (!fits(cmdPack, 8, len) || !fits(cmdPack, 8 + len, 2)) {
                                            sendInvalidPacket(sendMsg);
                                            break;
                                        }
                                        byte[] decode = new byte[len];
                                        System.arraycopy(cmdPack, 8, decode, 0, len);

                                        int len2 = Integer.valueOf(HexTextUtils.readCStringRange(cmdPack, 8 + len, 2));
                                        // Skips the 6-byte header, the first length pair, the
                                        // first field and the second length pair: with len 5, the
                                        // second field starts at 15.
                                        int offset = len + 10;
                                        if (!fits(cmdPack, offset, len2) || !fits(cmdPack, offset + len2, 2)) {
                                            sendInvalidPacket(sendMsg);
                                            break;
                                        }
                                        byte[] decode2 = new byte[len2];
                                        System.arraycopy(cmdPack, offset, decode2, 0, len2);
                                        offset += len2;

                                        int len3 = Integer.valueOf(HexTextUtils.readCStringRange(cmdPack, offset, 2));
                                        offset += 2;
                                        // Beyond the third field, six more bytes are required: two
                                        // for the version text and four for the trailing integer.
                                        if (!fits(cmdPack, offset, len3) || !fits(cmdPack, offset + len3, 6)) {
                                            sendInvalidPacket(sendMsg);
                                            break;
                                        }
                                        byte[] decode3 = new byte[len3];
                                        System.arraycopy(cmdPack, offset, decode3, 0, len3);
                                        offset += len3;

                                        byte[] version1 = new byte[2];
                                        System.arraycopy(cmdPack, offset, version1, 0, 2);
                                        int decoded1 = ByteUtils.readInt(cmdPack, offset + 2, 4);

                                        String cmdName = HexTextUtils.readCString(decode);
                                        String responseName = HexTextUtils.readCString(decode2);
                                        String serialNo = HexTextUtils.readCString(decode3);
                                        String version2 = HexTextUtils.readCString(version1);

                                        // The third field is the reader serial. It is kept on the
                                        // session and persisted under saved_device_serial, where
                                        // case 34 later compares it with dongleInfo.track2.
                                        this.readerManager.serialNumber = serialNo;

                                        ContentHolder.getInstance(this.readerManager.context).savePreference("saved_device_serial", this.readerManager.serialNumber);

                                        // What 40 is sent only after every length check passes;
                                        // any failed check sends what 34 through sendInvalidPacket
                                        // instead.
                                        this.readerManager.uiHandler.sendEmptyMessage(40);
                                    }
                                } else {
                                    // On a non-zero result the PIN is recorded as failed for this
                                    // device name, and the UI gets what 39.
                                    ContentHolder.getInstance(this.readerManager.context).savePinResult(this.readerManager.bluetoothDevice.getName(), false);
                                    this.readerManager.uiHandler.sendEmptyMessage(39);
                                }
                                break;
                            }

                            case 50: {
                                if (readBuf[10] == 0) {
                                    // Timestamp of receipt, taken from the device clock, as 14
                                    // digits (year through seconds).
                                    String approvedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());

                                    // One byte at index 27 is the verification flag; only "Y"
                                    // counts as success.
                                    String isPaySuccess = ByteUtils.decodeEucKr(readBuf, 27, 1);
                                    try {
                                        // The result is stored before anything is shown. If
                                        // storing throws, the UI gets what 29 with arg1 0 and the
                                        // exception text, and the method returns.
                                        this.readerManager.recordVerification(approvedDate, isPaySuccess);
                                    } catch (Exception e) {

                                        sendMsg.what = 29;
                                        sendMsg.arg1 = 0;
                                        sendMsg.obj = "무결성검증결과(DB저장실패->"+e.toString()+") : " + (isPaySuccess.equals("Y") ? "OK" : "ERROR");
                                        this.readerManager.uiHandler.sendMessage(sendMsg);

                                        return;
                                    }
                                    // DB업데이트 성공하면 무결성 결과 표시
                                    if (isPaySuccess.equals("Y")) {
                                        // For what 29, arg1 carries the outcome (1 success, 0
                                        // failure) and obj carries the text to display.
                                        sendMsg.what = 29;
                                        sendMsg.arg1 = 1;
                                        sendMsg.obj = readerManager.context.getString(R.string.integrity_verification_success);
                                        this.readerManager.uiHandler.sendMessage(sendMsg);
                                    } else {
                                        sendMsg.what = 29;
                                        sendMsg.arg1 = 0;
                                        sendMsg.obj = readerManager.context.getString(R.string.integrity_verification_fail);
                                        this.readerManager.uiHandler.sendMessage(sendMsg);
                                    }
                                } else {
                                    String errorDetail = ByteUtils.decodeEucKr(readBuf, 10, 1);
                                    // A non-zero result code is always shown as a verification
                                    // failure, whatever the flag byte holds.
                                    sendMsg.what = 29;
                                    sendMsg.arg1 = 0;
                                    sendMsg.obj = readerManager.context.getString(R.string.integrity_verification_fail);
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                }
                                break;
                            }

                            case -10:
                            case -9:
                            case -8:
                            case 2: {
                                // 100 goes out first and 101 on each path out of this case, the
                                // same start/cancel-retry pair that the timer branch below
                                // handles.
                                sessionHandler.sendEmptyMessage(100);
                                if (readBuf[10] == 0) {
                                    String[] cardInfo = new String[3];
                                    app.bytes.ByteUtils.readBigEndianInt(readBuf, 11, 2);
                                    app.bytes.ByteUtils.toHexString(readBuf);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, 13, 4);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, 17, 2);
                                    // The card number has a two-digit ASCII length at 19 and 20
                                    // and Base64 text from 21 (decoded with NO_WRAP). For example,
                                    // "12" means bytes 21 to 32, with the status character at 33.
                                    int cardNoLength = Integer.parseInt(app.bytes.ByteUtils.readAsciiString(readBuf, 19, 2));
                                    String encodedCardNo = app.bytes.ByteUtils.readAsciiString(readBuf, 21, cardNoLength);
                                    String cardNo = new String(Base64.decode(encodedCardNo, Base64.NO_WRAP));
                                    String statusCode = app.bytes.ByteUtils.readAsciiString(readBuf, 21 + cardNoLength, 1);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, cardNoLength + 22, 2);
                                    Integer.parseInt(app.bytes.ByteUtils.readAsciiString(readBuf, cardNoLength + 24, 4));
                                    // From here, each variable field has a 4-digit ASCII length
                                    // followed by its data, and offset moves past both. With
                                    // cardNoLength 12, the first length is at 40 to 43 and its
                                    // data starts at 44.
                                    int fieldLength = Integer.parseInt(app.bytes.ByteUtils.readAsciiString(readBuf, cardNoLength + 28, 4));
                                    int offset = cardNoLength + 32;
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset, fieldLength);
                                    offset += fieldLength;
                                    fieldLength = Integer.parseInt(app.bytes.ByteUtils.readAsciiString(readBuf, offset, 4));
                                    offset += 4;
                                    // The second variable field is Base64 text, like the card
                                    // number.
                                    String encodedEmvData = app.bytes.ByteUtils.readAsciiString(readBuf, offset, fieldLength);
                                    new String(Base64.decode(encodedEmvData, Base64.NO_WRAP));
                                    offset += fieldLength;
                                    fieldLength = Integer.parseInt(app.bytes.ByteUtils.readAsciiString(readBuf, offset, 4));
                                    offset += 4;
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset, fieldLength);
                                    offset += fieldLength;
                                    fieldLength = Integer.parseInt(app.bytes.ByteUtils.readAsciiString(readBuf, offset, 4));
                                    offset += 4;
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset, fieldLength);
                                    offset += fieldLength;
                                    // After the last variable field, the remaining fields sit at
                                    // fixed distances from offset, ending with the one-byte local
                                    // flag at offset + 81.
                                    app.bytes.ByteUtils.readBigEndianInt(readBuf, offset, 2);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 2, 4);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 6, 1);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 7, 1);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 8, 1);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 9, 1);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 22, 10);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 32, 16);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 48, 12);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 60, 2);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 62, 1);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 63, 2);
                                    app.bytes.ByteUtils.readAsciiString(readBuf, offset + 65, 16);
                                    String localFlag = app.bytes.ByteUtils.readAsciiString(readBuf, offset + 81, 1);

                                    // cardInfo holds the status character, a local-card flag as
                                    // "true"/"false" text, and the decoded card number.
                                    cardInfo[0] = statusCode;
                                    // 숫자로 읽히면 true
                                    try {
                                        // "1" parses and yields "true"; a space or a letter throws
                                        // and yields "false".
                                        Integer.parseInt(localFlag);
                                        cardInfo[1] = "true";
                                    } catch (NumberFormatException e) {
                                        cardInfo[1] = "false";
                                    }
                                    cardInfo[2] = cardNo;

                                    String plainResult = cardInfo[0];
                                    boolean isCardInLocal = "true".equals(cardInfo[1]);

                                    sessionHandler.sendEmptyMessage(101);

                                    // "C" maps to 26, "S" with a local card to 27, and any other
                                    // "S" to 28. Any other status still sends the buffer, with
                                    // what left at its default of 0.
                                    if ("C".equals(plainResult)) {
                                        sendMsg.what = 26;
                                    } else if ("S".equals(plainResult) && isCardInLocal) {
                                        sendMsg.what = 27;
                                    } else if ("S".equals(plainResult)) {
                                        sendMsg.what = 28;
                                    }

                                    sendMsg.obj = readBuf;
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                    break;
                                }

                                // Failure path: the detail code is stored as statusInfo before
                                // choosing how to report it.
                                int tEcode = ByteUtils.readInt(readBuf, 11, 4); //상태 상세코드
                                this.readerManager.statusInfo = new CardErrorInfo(tEcode);

                                // && binds tighter than ||, so 0xB8006 is reported as status what
                                // 23 whether or not it is retryable, while 0xB8007 is reported
                                // only when retryable.
                                if (this.readerManager.statusInfo.retryable && 0xB8007 == tEcode || 0xB8006 == tEcode) {
                                    sessionHandler.sendEmptyMessage(101);
                                    sendMsg.what = 23;
                                    sendMsg.obj = this.readerManager.statusInfo;
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                    break;
                                }
                                // Result -32 with detail 0xB8010 or 0xB8008 is also reported as
                                // status what 23, without a device reset.
                                if (-32 == readBuf[10] && (0xB8010 == tEcode || 0xB8008 == tEcode)) {
                                    sessionHandler.sendEmptyMessage(101);
                                    this.readerManager.statusInfo = new CardErrorInfo(tEcode);
                                    sendMsg.what = 23;
                                    sendMsg.obj = this.readerManager.statusInfo;
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                    break;
                                }
                                sessionHandler.sendEmptyMessage(101);
                                // Every other failure resets the device and then lets the session
                                // display the result.
                                this.readerManager.initDevice();
                                this.readerManager.showResultCode(readBuf);
                                break;
                            }

                            case 3: {
                                app.bytes.ByteUtils.toHexString(readBuf);
                                int ecode = ByteUtils.readInt(readBuf, 11, 4);
                                if (readBuf[10] == 0) {
                                    // On success, statusInfo is built from the fixed code 0xB8031
                                    // rather than the code read above, and the raw buffer goes out
                                    // as what 42 only if that status is retryable.
                                    this.readerManager.statusInfo = new CardErrorInfo(0xB8031);
                                    if (this.readerManager.statusInfo.retryable) {
                                        sendMsg.what = 42;
                                        sendMsg.obj = readBuf;
                                        this.readerManager.uiHandler.sendMessage(sendMsg);
                                    }
                                }
                                break;
                            }

                            case 34: {
                                // The session timer is cancelled before any outcome, because a
                                // reply to this request has arrived.
                                BluetoothSession.cancelTimer();

                                app.bytes.ByteUtils.toHexString(readBuf);

                                byte resultCode = readBuf[10]; //상태코드: 00 이면 성공
                                if (resultCode == 0) {
                                    int errCode = ByteUtils.readInt(readBuf, 11, 4); //상태 상세코드

                                    // On success the status always goes out as what 23 when a UI
                                    // handler exists; the preference check below then decides
                                    // between a device-info request and what 38.
                                    this.readerManager.dongleInfo = new CardResponse(11, blockSize, 1 , readBuf);
                                    this.readerManager.statusInfo = new CardErrorInfo(errCode);
                                    if (null != this.readerManager.uiHandler) {
                                        sendMsg.what = 23;
                                        sendMsg.obj = this.readerManager.statusInfo;
                                        this.readerManager.uiHandler.sendMessage(sendMsg);
                                    }

                                    // saved_pin_completed is read as "name,...": the first
                                    // comma-separated part must equal the connected device's name,
                                    // and the text must end with ",Completed". For example,
                                    // "Reader01,Completed" matches a device named Reader01.
                                    // getPreference must return non-null for isEmpty to work.
                                    String preferencesCheckSavePIN = ContentHolder.getInstance(this.readerManager.context).getPreference("saved_pin_completed");
                                    if (!preferencesCheckSavePIN.isEmpty()) {
                                        String preferencesDeviceName = preferencesCheckSavePIN.split(",")[0];
                                        boolean preferencesCheckCompleted = preferencesCheckSavePIN.endsWith(",Completed");
                                        if (this.readerManager.bluetoothDevice.getName().equals(preferencesDeviceName) && preferencesCheckCompleted){
                                            this.readerManager.queryDeviceInfo();
                                            break;
                                        }
                                    }

                                    // Unless a completed PIN is already recorded for this device,
                                    // the UI gets what 38.
                                    this.readerManager.uiHandler.sendEmptyMessage(38);
                                } else if (-32 == resultCode) {
                                    int errCode = ByteUtils.readInt(readBuf, 11, 4); //상태 상세코드
                                    this.readerManager.dongleInfo = new CardResponse(11, blockSize, 1 , readBuf);
                                    this.readerManager.statusInfo = new CardErrorInfo(errCode);

                                    String preferencesCheckSavePIN = ContentHolder.getInstance(this.readerManager.context).getPreference("saved_pin_completed");

                                    // An empty preference splits to a single empty name, which the
                                    // device-name comparison below does not match unless the
                                    // device name is itself empty.
                                    String preferencesDeviceName = preferencesCheckSavePIN.split(",")[0];
                                    // Nothing saved yet (first run) reads as not completed.
                                    boolean preferencesCheckCompleted = preferencesCheckSavePIN.endsWith(",Completed");

                                    // A different or missing stored device name falls through to
                                    // what 38 after this block.
                                    if (this.readerManager.bluetoothDevice.getName().equals(preferencesDeviceName)){
                                        if (!preferencesCheckCompleted){
                                            this.readerManager.uiHandler.sendEmptyMessage(38);
                                            break;
                                        }
                                        // With PIN setup complete for this device, a stored serial
                                        // must match dongleInfo.track2; without a stored serial,
                                        // the frame is accepted as it is.
                                        String preferencesDeviceSerial = ContentHolder.getInstance(this.readerManager.context).getPreference("saved_device_serial");
                                        if (!preferencesDeviceSerial.isEmpty()) {
                                            // 저장된 시리얼 번호와 리더기의 시리얼 번호 비교
                                            this.readerManager.dongleInfo = new CardResponse(11, blockSize, 1 , readBuf);
                                            if (preferencesDeviceSerial.equals(this.readerManager.dongleInfo.track2)) {
                                                // Detail code 0xB8008 is accepted silently: no
                                                // status message and no device-info request.
                                                if (0xB8008 != errCode) {
                                                    sendMsg.what = 23;
                                                    sendMsg.obj = this.readerManager.statusInfo;
                                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                                    this.readerManager.queryDeviceInfo();
                                                }
                                                break;
                                            }
                                            // On a serial mismatch the connector is reset when the
                                            // session is ready, any pending message is dropped,
                                            // and the UI gets what 34 with text saying the device
                                            // is not the registered one.
                                            if (this.readerManager.isReady(0)) {
                                                BluetoothConnector.reset();
                                            }
                                            if(this.readerManager.pendingMessage != null) {
                                                this.readerManager.pendingMessage = null;
                                            }

                                            sendMsg.what = 34;
                                            sendMsg.obj = "등록된 기기와 다른 기기입니다.등록된 기기를 사용 해 주시기 바랍니다.";
                                            this.readerManager.uiHandler.sendMessage(sendMsg);

                                            return;
                                        }
                                        if (0xB8008 != errCode) {
                                            sendMsg.what = 23;
                                            sendMsg.obj = this.readerManager.statusInfo;
                                            this.readerManager.uiHandler.sendMessage(sendMsg);
                                            this.readerManager.queryDeviceInfo();
                                        }
                                        break;
                                    }
                                    this.readerManager.uiHandler.sendEmptyMessage(38);
                                } else {
                                    // Result codes other than 0 and -32 are reported as a read
                                    // failure, what 34.
                                    sendMsg.what = 34;
                                    sendMsg.obj = "리더기 읽기 실패";
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                }
                                break;
                            }

                            case -14: {
                                BluetoothSession.cancelTimer();

                                app.bytes.ByteUtils.toHexString(readBuf);
                                if (readBuf[10] == 0) {
                                    int errCode = ByteUtils.readInt(readBuf, 11, 4);
                                    this.readerManager.statusInfo = new CardErrorInfo(errCode);
                                    // On success the payload is treated as the reader version; it
                                    // is persisted when non-empty and sent as what 22.
                                    this.readerManager.dongleInfo = new CardResponse(9, blockSize, 0, readBuf);
                                    // 성공일 경우 리더기 버전 정보 저장
                                    if (!ByteUtils.isEmpty(this.readerManager.dongleInfo.payload)) {
                                        ContentHolder.getInstance(this.readerManager.context).savePreference("saved_reader_version", this.readerManager.dongleInfo.payload);
                                    }
                                    sendMsg.what = 22;
                                    sendMsg.obj = this.readerManager.dongleInfo;
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                } else{
                                    int errCode = ByteUtils.readInt(readBuf, 11, 4); //상태 상세코드

                                    this.readerManager.statusInfo = new CardErrorInfo(errCode);
                                    // On failure with 0xB8008, the previously stored dongleInfo is
                                    // sent again as what 22; without one, the session shows the
                                    // result code.
                                    if (0xB8008 == errCode && null != this.readerManager.dongleInfo) {
                                        sendMsg.what = 22;
                                        sendMsg.obj = this.readerManager.dongleInfo;
                                        this.readerManager.uiHandler.sendMessage(sendMsg);
                                    } else {
                                        this.readerManager.showResultCode(readBuf);
                                    }
                                }
                                break;
                            }

                            case -13: {
                                // On success the raw frame goes out as what 30; on failure the
                                // device is reset and what 34 carries "ERROR_KEY_EXCHANGE".
                                if (readBuf[10] == 0) {
                                    sendMsg.what = 30;
                                    sendMsg.obj = readBuf;
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                    break;
                                }
                                this.readerManager.initDevice();
                                sendMsg.what = 34;
                                sendMsg.obj = "ERROR_KEY_EXCHANGE";
                                this.readerManager.uiHandler.sendMessage(sendMsg);
                                break;
                            }

                            case -12: {
                                if (this.readerManager.uiHandler != null) {
                                    byte resultCode = readBuf[10];
                                    char[] hexDigits = ByteUtils.HEX_DIGITS;
                                    String resultHex = new String(new char[]{hexDigits[resultCode >> 4 & 0xf], hexDigits[resultCode & 0xf]});
                                    // On success the UI gets what 31; on failure the device is
                                    // reset and what 34 carries "ERROR_KEY_DOWNLOAD".
                                    if (readBuf[10] == 0) {
                                        this.readerManager.uiHandler.sendEmptyMessage(31);
                                        break;
                                    }
                                    this.readerManager.initDevice();
                                    sendMsg.what = 34;
                                    sendMsg.obj = "ERROR_KEY_DOWNLOAD";
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                }
                                break;
                            }

                            default:
                                // Unrecognised keys with result 0 are ignored. Because crIndex is
                                // at least 9, the buffer is at least 10 bytes long, so only a
                                // buffer of exactly 10 bytes reaches the else branch.
                                if (10 < readBuf.length) {
                                    if (readBuf[10] != 0) {
                                        this.readerManager.initDevice();
                                        sendMsg.what = 34;
                                        sendMsg.obj = "리더기로 부터 잘못된 데이터가 발생 되었습니다. 다시 실행 해 주시기 바랍니다.";
                                        this.readerManager.uiHandler.sendMessage(sendMsg);
                                    }
                                } else {
                                    this.readerManager.initDevice();
                                    sendMsg.what = 34;
                                    sendMsg.obj = "리더기 데이터 읽기에 실패 하였습니다. 다시 실행 해 주시기 바랍니다.";
                                    this.readerManager.uiHandler.sendMessage(sendMsg);
                                }
                                break;
                        }
                        break;
                    }

                    case 1: {
                        // Connection-state changes arrive in arg1: states 0, 4 and 5 map to UI
                        // message 12, state 3 maps to 10, and other states send nothing.
                        send.what = msg.arg1;
                        String btAddress = this.readerManager.address;
                        switch (msg.arg1) {
                            case 0:
                                this.readerManager.uiHandler.sendEmptyMessage(12);
                                break;
                            case 3:
                                this.readerManager.uiHandler.sendEmptyMessage(10);
                                break;
                            case 4:
                                this.readerManager.uiHandler.sendEmptyMessage(12);
                                break;
                            case 5:
                                this.readerManager.uiHandler.sendEmptyMessage(12);
                                break;
                        }
                        break;
                    }
                    case 4: {
                        // save the connected device's name
                        String btAddress = this.readerManager.address;
                        String deviceName = msg.getData().getString("device_name");
                        String btDeviceName = this.readerManager.address;
                        break;
                    }
                    case 5: {
                        String btAddress = this.readerManager.address;
                        String toastText = msg.getData().toString();
                        break;
                    }
                }
                break;
            case 1: {
                byte[] bData = (byte[]) msg.obj;
                break;
            }
            default:
                // Timer control. The retry and session timers are static fields on
                // BluetoothSession, so they are shared by every handler instance.
                switch (msg.what) {
                    case 100: { // start retry
                        // cancelCmd comes from msg.obj and must be a String or null; an empty
                        // message such as the 100 sent by the card-read case gives null.
                        this.readerManager.alertEnabled = true;
                        String cancelCmd = (String) msg.obj;

                        if (null != BluetoothSession.retryTimer) {
                            BluetoothSession.retryTimer.cancel();
                            BluetoothSession.retryTimer = null;
                        }

                        // The cancel above leaves retryTimer null on this path, so a start request
                        // always replaces any running timer with a new ResponseTimer.
                        if (null == BluetoothSession.retryTimer) {
                            BluetoothSession.retryTimer = new ResponseTimer(this.readerManager, cancelCmd);
                            BluetoothSession.retryTimer.start();
                        }
                        break;
                    }
                    case 101: // cancel pending retry
                        // alertEnabled mirrors whether a retry timer is meant to be running: true
                        // on 100, false on 101.
                        this.readerManager.alertEnabled = false;
                        if (null != BluetoothSession.retryTimer) {
                            BluetoothSession.retryTimer.cancel();
                            BluetoothSession.retryTimer = null;
                        }

                        break;
                    case 200: // retryCommand
                        // 200 asks the session for device info again.
                        this.readerManager.queryDeviceInfo();
                        break;
                    case 201:
                        BluetoothSession.cancelTimer();
                        break;
                    case 300: // start timeout
                        // 300 follows the same replace-and-start pattern as 100, using a
                        // TimeoutTimer; 301 only cancels it.
                        if (null != BluetoothSession.sessionTimer) {
                            BluetoothSession.sessionTimer.cancel();
                            BluetoothSession.sessionTimer = null;
                        }

                        if (null == BluetoothSession.sessionTimer) {
                            BluetoothSession.sessionTimer = new TimeoutTimer(this.readerManager);
                            BluetoothSession.sessionTimer.start();
                        }
                        break;
                    case 301: // cancel timeout
                        if (null != BluetoothSession.sessionTimer) {
                            BluetoothSession.sessionTimer.cancel();
                            BluetoothSession.sessionTimer = null;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Compares offset against buf.length - length instead of computing offset + length, which
     * keeps large lengths from overflowing. For a 20-byte buffer, offset 15 with length 5 fits,
     * and length 6 does not; a zero length at offset 20 also fits.
     */
    private static boolean fits(byte[] buf, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= buf.length - length;
    }

    /**
     * Fills in and sends the caller's message, so each caller must stop using that Message
     * afterwards, which is why every call site breaks right after it.
     */
    private void sendInvalidPacket(Message msg) {
        msg.what = 34;
        msg.obj = "리더기로 부터 잘못된 데이터가 발생 되었습니다. 다시 실행 해 주시기 바랍니다.";
        this.readerManager.uiHandler.sendMessage(msg);
    }
}
