package com.pridalia.finkiosk;

import static com.pridalia.finkiosk.Kiosk.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalia.finkiosk.modules.USBController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.storage.DongleVerifyStore;
import app.utils.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    /**
     * Computed once, when the class loads, in the same yyyy-MM-dd form the history rows start
     * with.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    SetFragmentActivity verifyPage(boolean reader) {
        // With a reader, the page opens only after the reader-info toast, so a check has a
        // connected reader; without one, the page has no reader, as checkWithoutAReaderIsRefused
        // needs.
        if (reader) {
            kiosk.reader.plugIn(kiosk.context, true);
        }
        SetFragmentActivity activity = kiosk.settings();
        if (reader) {
            Kiosk.waitForToast("리더기 정보 받아오기 완료");
        }
        activity.findViewById(R.id.verify_btn).performClick();
        return activity;
    }

    static String row(SetFragmentActivity activity, int index) {
        // Reads laid-out child views by index, so only rows currently on screen can be read; the
        // text is the left and right columns joined by a space.
        View row = ((ViewGroup) activity.findViewById(R.id.historyrecyclerView)).getChildAt(index);
        return ((TextView) row.findViewById(R.id.LeftText1)).getText() + " " + ((TextView) row.findViewById(R.id.RightText1)).getText();
    }

    static int rows(SetFragmentActivity activity) {
        // getChildCount counts laid-out rows, not adapter items.
        return ((RecyclerView) activity.findViewById(R.id.historyrecyclerView)).getChildCount();
    }

    void store(String date, String time, String content) {
        DongleVerifyStore store = new DongleVerifyStore(kiosk.context);
        store.open();
        // The content is stored hex-encoded from the platform-default bytes, and the rows later
        // show it as readable text, as the assertions on "검증성공" and "검증실패" expect.
        store.insertRecord(date, time, ByteUtils.bytesToHex(content.getBytes()), "59");
        store.close();
    }

    void pick(SetFragmentActivity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so callers pass calendar months: pick(…, 2026, 1,
        // 1) selects 1 January.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Kiosk.pass(Duration.ZERO);
    }

    @Test
    public void integrityCheckIsRecordedListedAndShownOnTheDashboard() {
        SetFragmentActivity activity = verifyPage(true);
        activity.findViewById(R.id.authcheckbtn).performClick();
        // The loading text is checked right after the click, before any simulated time has passed.
        assertEquals("무결성 검사를 시작 합니다.", text(activity, R.id.loading_text));
        Kiosk.pass(Duration.ofMillis(500));
        Kiosk.waitForToast("무결성 검사에 성공 하였습니다.");
        Kiosk.waitFor("history row", () -> rows(activity) == 1);
        assertTrue(row(activity, 0).startsWith(TODAY + " "));
        assertTrue(row(activity, 0).endsWith(" 검증성공"));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("SUCCESS", kiosk.prefs().getString("VERIFY_LAST_RESULT", ""));
        // The date is stored without dashes, so a check on 2026-01-05 leaves 20260105.
        assertEquals(TODAY.replace("-", ""), kiosk.prefs().getString("VERIFY_LAST_DATE", ""));
        // The check frame is expected second-to-last among the reader's requests, with exactly one
        // request sent after it.
        assertEquals(0x30, kiosk.reader.requests.get(kiosk.reader.requests.size() - 2)[9]);
        activity.findViewById(R.id.dash_board_btn).performClick();
        assertEquals("확인완료", text(activity, R.id.dashboard_verify_status));
    }

    @Test
    public void failedCheckIsReported() {
        kiosk.reader.integrityOk = false;
        SetFragmentActivity activity = verifyPage(true);
        activity.findViewById(R.id.authcheckbtn).performClick();
        Kiosk.pass(Duration.ofMillis(500));
        Kiosk.waitForToast("무결성 검사에 실패 하였습니다.");
        Kiosk.waitFor("history row", () -> rows(activity) == 1 && row(activity, 0).endsWith(" 검증실패"));
        assertEquals("FAIL", kiosk.prefs().getString("VERIFY_LAST_RESULT", ""));
    }

    @Test
    public void checkWithoutAReaderIsRefused() {
        SetFragmentActivity activity = verifyPage(false);
        activity.findViewById(R.id.authcheckbtn).performClick();
        Kiosk.waitForToast("연결된 리더기가 없습니다.");
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void unansweredCheckReconnectsThreeTimesThenResets() {
        SetFragmentActivity activity = verifyPage(true);
        kiosk.reader.silent = true;
        activity.findViewById(R.id.authcheckbtn).performClick();
        // 30 steps of 1 s give the check and its retries time to run out.
        for (int step = 0; step < 30; step++) {
            Kiosk.pass(Duration.ofSeconds(1));
        }
        // Four check frames: the first plus three more, and the retry counter is back to 0
        // afterwards.
        assertEquals(4, kiosk.reader.requests.stream().filter(frame -> frame[9] == USBController.TYPE_VERIFY).count());
        assertEquals(0, USBController.getInstance(kiosk.context).retryVerify);
        java.util.List<byte[]> sent = kiosk.reader.requests;
        int lastCheck = 0;
        // Finds the index of the last check frame, so the next assertion looks only at what was
        // sent after it.
        for (int i = 0; i < sent.size(); i++) {
            lastCheck = sent.get(i)[9] == USBController.TYPE_VERIFY ? i : lastCheck;
        }
        assertTrue(sent.subList(lastCheck, sent.size()).stream().anyMatch(frame -> frame[9] == USBController.TYPE_RESET));
    }

    @Test
    public void historyShowsTheRowsOfTheChosenRange() {
        store("2026-01-05", "09:00:00", "검증성공");
        store("2026-01-10", "09:00:00", "검증실패");
        store("2026-02-01", "09:00:00", "검증성공");
        SetFragmentActivity activity = verifyPage(false);
        // No rows show before a range is searched, even though three records exist.
        assertEquals(0, rows(activity));

        pick(activity, R.id.startdate, 2026, 1, 1);
        pick(activity, R.id.enddate, 2026, 1, 31);
        assertEquals("2026-01-01", text(activity, R.id.startdate));
        activity.findViewById(R.id.defualtbtn).performClick();
        // Only the two January records fall in 1–31 January; the February one does not.
        Kiosk.waitFor("two rows", () -> rows(activity) == 2);
        // The newer record, 01-10, is listed above 01-05.
        assertEquals("2026-01-10 09:00:00 검증실패", row(activity, 0));
        assertEquals("2026-01-05 09:00:00 검증성공", row(activity, 1));

        // Clears earlier toasts, so only the empty-result toast can satisfy the wait below.
        ShadowToast.reset();
        pick(activity, R.id.startdate, 2025, 6, 1);
        pick(activity, R.id.enddate, 2025, 6, 30);
        activity.findViewById(R.id.defualtbtn).performClick();
        Kiosk.waitForToast("조회된 내역이 없습니다.");
        Kiosk.waitFor("empty list", () -> rows(activity) == 0);
    }

    @Test
    public void startAfterEndWarnsAndKeepsTheList() {
        store("2026-01-05", "09:00:00", "검증성공");
        SetFragmentActivity activity = verifyPage(false);
        pick(activity, R.id.startdate, 2026, 1, 1);
        pick(activity, R.id.enddate, 2026, 1, 31);
        activity.findViewById(R.id.defualtbtn).performClick();
        Kiosk.waitFor("one row", () -> rows(activity) == 1);

        // A start of 1 March falls after the end of 31 January that is still set, which triggers
        // the warning.
        pick(activity, R.id.startdate, 2026, 3, 1);
        activity.findViewById(R.id.defualtbtn).performClick();
        Kiosk.waitFor("warning", () -> activity.dialogTask != null && activity.dialogTask.isShowing());
        Dialog warning = activity.dialogTask;
        assertEquals("날짜경고", ((androidx.appcompat.app.AlertDialog) warning).mAlert.mTitleView.getText().toString());
        // The earlier result, one row, is still listed while the warning shows.
        assertEquals(1, rows(activity));
        ((androidx.appcompat.app.AlertDialog) warning).mAlert.mButtonPositive.performClick();
        Kiosk.waitFor("warning closed", () -> !warning.isShowing());
        assertFalse(warning.isShowing());
    }
}
