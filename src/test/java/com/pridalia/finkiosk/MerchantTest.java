package com.pridalia.finkiosk;

import static com.pridalia.finkiosk.Kiosk.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import app.card.ActionModeHolder;
import app.card.CardResponse;
import app.card.PaymentMessage;
import app.storage.BizListStore;

@RunWith(RobolectricTestRunner.class)
public class MerchantTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    static void save(SetFragmentActivity activity, String business, String product) {
        activity.findViewById(R.id.pay_set_btn).performClick();
        ((EditText) activity.findViewById(R.id.bNumberInput)).setText(business);
        ((EditText) activity.findViewById(R.id.pNumberInput)).setText(product);
        activity.findViewById(R.id.saveButton).performClick();
    }

    int rows(String where) {
        BizListStore store = new BizListStore(kiosk.context);
        store.open();
        Cursor cursor = store.database.rawQuery("SELECT COUNT(*) FROM BIZ_LIST WHERE " + where, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        store.close();
        return count;
    }

    @Test
    public void registersTheMerchantAndExchangesTheReaderKey() {
        SetFragmentActivity activity = kiosk.connected();
        save(activity, "1234567890", "P000000001");
        Kiosk.waitForToast("사업장 정보를 받아왔습니다. 키교환을 시작 합니다.");
        Kiosk.waitForToast("사업장 저장이 되었습니다.");
        Kiosk.waitForToast("키교환 완료~!!");
        assertEquals(16, kiosk.reader.key.length);
        assertEquals("74567890", kiosk.prefs().getString("LAST_TERMINAL_NUM", ""));
        assertEquals("상점7890", text(activity, R.id.text_business_name));
        assertEquals("1234567890", text(activity, R.id.RewardRateEdit));
        activity.findViewById(R.id.dash_board_btn).performClick();
        assertEquals("상점7890", text(activity, R.id.merchant_name_value));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("$PS0000SR0000000001")));

        ShadowToast.reset();
        save(activity, "1234567890", "P000000001");
        Kiosk.waitForToast("키교환 완료~!!");
        assertEquals(1, rows("BizNumber='1234567890'"));
        save(activity, "5555555555", "P000000002");
        Kiosk.waitForToast("사업장 저장이 되었습니다.");
        Kiosk.waitFor("old row demoted", () -> rows("PosConfirm='N' AND COLUMN1='Y'") == 1);
        assertEquals("5555555555", activity.loadBusinessInfo(true).bizNo);
    }

    @Test
    public void missingOrShortNumbersAndNoReaderAreRefused() {
        SetFragmentActivity activity = kiosk.settings();
        save(activity, "", "P000000001");
        Kiosk.waitForToast("사업자 번호 또는 제품번호가 입력되지 않았습니다.");
        save(activity, "12345", "P000000001");
        Kiosk.waitForToast("사업자 번호 또는 제품번호가 잘못 입력 되었습니다.");
        save(activity, "1234567890", "P000000001");
        Kiosk.waitForToast("연결된 리더기가 없어 인증하기에 실패 하였습니다.\n리더기 연결 후 진행 해 주시기 바랍니다.");
        assertTrue(kiosk.host.requests.isEmpty());
    }

    @Test
    public void hostErrorShowsItsCodeAndMessage() {
        SetFragmentActivity activity = kiosk.connected();
        save(activity, "12345ABCDE", "P000000001");
        Kiosk.waitForToast("가맹점정보다운로드실패. \nCODE : 8001\nMSG : 사업자번호 오류");
        assertEquals(0, rows("1=1"));
    }

    @Test
    public void unreachableHostStoresNothing() throws Exception {
        SetFragmentActivity activity = kiosk.connected();
        kiosk.host.close();
        save(activity, "1234567890", "P000000001");
        Kiosk.waitForToast("PayHost로 부터 값을 받아오지 못하였습니다\n인터넷 상태를 확인 해 주시기 바랍니다.");
        assertEquals(0, rows("1=1"));
        assertNull(activity.loadBusinessInfo(true));
    }

    @Test
    public void keyDownloadAskedByTheReaderInjectsTheHostsKey() {
        SetFragmentActivity activity = kiosk.connected();
        save(activity, "1234567890", "P000000001");
        Kiosk.waitForToast("키교환 완료~!!");
        ShadowToast.reset();
        kiosk.reader.key = null;
        kiosk.reader.send(kiosk.reader.keyRequest());
        Kiosk.waitForToast("키교환에 성공하였습니다. 리더기에 키를 주입 합니다.");
        Kiosk.waitForToast("키교환 완료~!!");
        String request = kiosk.host.requests.get(kiosk.host.requests.size() - 1);
        assertEquals("DU", request.substring(904, 906));
        assertEquals("001234567890432015052601", request.substring(1020, 1044));
        assertEquals("74567890  ", new String(Arrays.copyOf(kiosk.reader.key, 10), Charset.forName("US-ASCII")));
        assertEquals(26, kiosk.reader.key.length);
    }

    @Test
    public void requestHeaderKeepsItsFieldWidths() {
        CardResponse terminal = new CardResponse(new CardResponse(0, 0, -1, null));
        terminal.cardNumber = "SR0000000001";
        terminal.payload = "1001";
        terminal.track2 = "SRK2600001";
        terminal.extra = "1234567890";
        terminal.track3 = "71234567";
        terminal.productNumber = "P000000001";
        kiosk.prefs().edit().putInt("UNIQUE_PAY_NUMBER", 42).commit();
        // A zone where it is now afternoon, for the 24-hour timestamp.
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(hour < 6 ? 14 - hour : 15 - hour)));
        PaymentMessage message = new PaymentMessage(kiosk.context, null, "DP", "DN", "", terminal, 44, 0);
        TimeZone.setDefault(null);
        String request = message.buildRequest();
        assertEquals(1020, request.length());
        assertEquals("01$PS0000SR00000000011001#POS4FINPAYA1101", request.substring(0, 41));
        assertEquals("1234567890", request.substring(816, 826));
        assertEquals("0164", request.substring(896, 900));
        assertEquals("A5DNDP S71234567P000000001", request.substring(900, 926));
        assertEquals("000042", request.substring(958, 964));
        assertTrue(Integer.parseInt(request.substring(952, 954)) >= 12);

        assertNull(message.resolveColorStateList(kiosk.context, 0));
        message.release();
        assertNull(message.trailer);
        ActionModeHolder holder = new ActionModeHolder();
        holder.items = new ArrayList<>();
        holder.release();
    }

    @Test
    public void replyHeaderGivesCodeAndTerminal() {
        byte[] reply = new byte[1100];
        Arrays.fill(reply, (byte) ' ');
        System.arraycopy("71234567".getBytes(), 0, reply, 908, 8);
        System.arraycopy("0000".getBytes(), 0, reply, 965, 4);
        PaymentMessage message = new PaymentMessage();
        message.parseResponse(reply);
        assertEquals("0000", message.terminalCode);
        assertEquals("71234567", message.sessionKey);
    }
}
