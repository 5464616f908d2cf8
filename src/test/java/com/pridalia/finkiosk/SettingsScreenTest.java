/*
 * Exercises the settings activity page by page. It opens the activity through the kiosk rule,
 * switches pages with the menu and dashboard, and checks values read back from SharedPreferences,
 * the stored business rows and the verification store. Most steps click views directly. tap
 * instead sends real touch events through the window, to prove the screen accepts touches while
 * the reader check runs. Tests that change preferences move to another page and back so the page
 * reads them again.
 */
package com.pridalia.finkiosk;

import static com.pridalia.finkiosk.Kiosk.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import app.storage.DongleVerifyStore;
import app.utils.ByteUtils;
import app.kiosk.ui.NumberPickerDialog;
import transaction.AppLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    /**
     * The order must match the titles array in menuButtonsAndDashboardEntriesSwitchPages, which
     * indexes both arrays with the same i.
     */
    static final int[] MENU = {R.id.dash_board_btn, R.id.device_set_btn, R.id.pay_set_btn, R.id.connect_set_btn, R.id.verify_btn, R.id.app_info_btn};

    /**
     * Assumes the button background is a ColorDrawable. Any other drawable makes the cast throw
     * ClassCastException.
     */
    static int background(SetFragmentActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Only the given menu button has the pressed colour. */
    static void assertHighlighted(SetFragmentActivity activity, int pressed) {
        // Each button must have the pressed colour exactly when it is the pressed one, so two
        // highlighted buttons, or none, also fail.
        int on = activity.getColor(R.color.btn_pressed_style);
        for (int id : MENU) {
            assertEquals(id == pressed, background(activity, id) == on);
        }
    }

    @Test
    public void opensWithTitleMenuAndDashboard() {
        SetFragmentActivity activity = kiosk.settings();
        assertEquals("설정정보", text(activity, R.id.title_label));
        for (int id : MENU) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.dashboard_menu_device).isShown());
        assertHighlighted(activity, R.id.dash_board_btn);
        // The open activity must already be registered in GlobalApplication.activityStack.
        assertTrue(GlobalApplication.activityStack.contains(activity));
    }

    /** A finger on the middle of the view, through the window as a real tap goes. */
    static void tap(SetFragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        // The window offset plus half the view's width and height aims the touch at the view's
        // centre in decor-view coordinates.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Both events go to the decor view, not the target. Any view covering the button, such as
        // a loading banner, would receive the touch instead.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // ACTION_UP posts the click to the main looper, so idling runs it before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uriGivenToSettingsShowsTheCheckingBannerAndTheScreenStillTakesTaps() {
        // The reader stub is plugged in before the activity starts, so the check shown in
        // loading_layout has a reader to answer.
        kiosk.reader.plugIn(kiosk.context, true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fpispfdk://settings?callbackAppUrl=caller%3A%2F%2Fback"));
        // Opened from an ACTION_VIEW intent with a settings Uri, the way an outside caller would,
        // rather than through kiosk.settings().
        SetFragmentActivity activity = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("리더기 연결을 확인 중 입니다.", text(activity, R.id.loading_text));
        // The taps below go through the window, so they fail if the banner still blocks touches
        // after the reader info arrives.
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        tap(activity, R.id.app_info_btn);
        assertEquals("앱정보", text(activity, R.id.title_label));
        tap(activity, R.id.appinfo_install_btn);
        assertEquals("https://www.vendor.example/install.do", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuButtonsAndDashboardEntriesSwitchPages() {
        SetFragmentActivity activity = kiosk.settings();
        String[] titles = {"설정정보", "장치설정", "결제설정", "서버설정", "무결성검", "앱정보"};
        // Walks the menu backwards so that each click leaves the page it starts from. The first
        // click goes from the dashboard to app info.
        for (int i = MENU.length - 1; i >= 0; i--) {
            activity.findViewById(MENU[i]).performClick();
            assertEquals(titles[i], text(activity, R.id.title_label));
            assertHighlighted(activity, MENU[i]);
        }
        int[] entries = {R.id.dashboard_menu_device, R.id.dashboard_menu_connect, R.id.dashboard_menu_pay, R.id.dashboard_menu_verify};
        int[] buttons = {R.id.device_set_btn, R.id.connect_set_btn, R.id.pay_set_btn, R.id.verify_btn};
        // Returns to the dashboard before each entry, because the entries are on the dashboard
        // page. Each entry must highlight its matching menu button.
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(R.id.dash_board_btn).performClick();
            activity.findViewById(entries[i]).performClick();
            assertHighlighted(activity, buttons[i]);
        }
    }

    @Test
    public void dashboardShowsMerchantServerAndTodaysCheck() {
        kiosk.storeBusiness("1234567890", "P000000001", "71234567", "N");
        DongleVerifyStore store = new DongleVerifyStore(kiosk.context);
        store.open();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Two records for today, one with status 4E and a later one with 59, are written and
        // closed before the activity opens, so the dashboard reads them on its first load.
        store.insertRecord(today, "09:00:00", ByteUtils.bytesToHex("검증실패".getBytes()), "4E");
        store.insertRecord(today, "10:00:00", ByteUtils.bytesToHex("검증성공".getBytes()), "59");
        store.close();
        SetFragmentActivity activity = kiosk.settings();
        // TAX_RATE is written after the dashboard has loaded, so the test moves to app info and
        // back to make it read the rate again. A value of 7 shows as 7%.
        kiosk.prefs().edit().putString("TAX_RATE", "7").commit();
        activity.findViewById(R.id.app_info_btn).performClick();
        activity.findViewById(R.id.dash_board_btn).performClick();
        assertEquals("상점7890", text(activity, R.id.merchant_name_value));
        assertEquals("7%", text(activity, R.id.dashboard_tax_rate_value));
        assertEquals("수동 서버 (127.0.0.1)", text(activity, R.id.dashboard_server_value));
        assertEquals("확인완료", text(activity, R.id.dashboard_verify_status));
        assertEquals("연결없음", text(activity, R.id.dashboard_textview_dongle_status));
    }

    @Test
    public void businessRowChoiceSkipsDemotedRows() {
        // Only the first row is stored with Y. loadBusinessInfo(true) passes over it and returns
        // the first N row, 2222222222.
        kiosk.storeBusiness("1111111111", "P000000001", "71111111", "Y");
        kiosk.storeBusiness("2222222222", "P000000002", "72222222", "N");
        kiosk.storeBusiness("3333333333", "P000000003", "73333333", "N");
        SetFragmentActivity activity = kiosk.settings();
        assertEquals("2222222222", activity.loadBusinessInfo(true).bizNo);
    }

    @Test
    public void noBusinessLeavesTheDashboardEmpty() {
        SetFragmentActivity activity = kiosk.settings();
        // With no stored row, loadBusinessInfo returns null and the dashboard shows its
        // placeholder texts.
        assertNull(activity.loadBusinessInfo(true));
        assertEquals("없음", text(activity, R.id.merchant_name_value));
        assertEquals("미확인", text(activity, R.id.dashboard_verify_status));
    }

    @Test
    public void paymentOptionsAreSavedAndShownAgain() {
        SetFragmentActivity activity = kiosk.settings();
        activity.findViewById(R.id.pay_set_btn).performClick();
        Switch vat = activity.findViewById(R.id.vatbtn);
        // VAT starts off, and with it off the tax-rate container is visible. Turning VAT on below
        // hides the container.
        assertFalse(vat.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.taxRateContainer).getVisibility());
        Switch tax = activity.findViewById(R.id.voucherbtn);
        tax.performClick();
        // The getBoolean default is the opposite of the switch, so this fails unless IS_TAX was
        // actually written with the switch's new state.
        assertEquals(tax.isChecked(), kiosk.prefs().getBoolean("IS_TAX", !tax.isChecked()));

        activity.findViewById(R.id.taxRateRow).performClick();
        NumberPickerDialog dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.taxRateDlgNumberPicker)).setValue(14);
        // The picker was set to 14 and saving stores 15, so the picker value sits one below the
        // rate it saves.
        dialog.findViewById(R.id.saveTaxRate).performClick();
        assertEquals("15", kiosk.prefs().getString("TAX_RATE", ""));
        assertEquals("15%", text(activity, R.id.taxRateValue));
        assertFalse(dialog.isShowing());

        vat.performClick();
        assertTrue(kiosk.prefs().getBoolean("USE_VAT", false));
        assertEquals(View.GONE, activity.findViewById(R.id.taxRateContainer).getVisibility());

        // deleteBNumber must empty the business number field.
        EditText business = activity.findViewById(R.id.bNumberInput);
        business.setText("1234567890");
        activity.findViewById(R.id.deleteBNumber).performClick();
        assertEquals("", business.getText().toString());

        // Leaving and returning rebuilds the page from preferences, so both switches and the 15%
        // rate must come back as saved.
        activity.findViewById(R.id.dash_board_btn).performClick();
        activity.findViewById(R.id.pay_set_btn).performClick();
        assertTrue(((Switch) activity.findViewById(R.id.vatbtn)).isChecked());
        assertEquals(tax.isChecked(), ((Switch) activity.findViewById(R.id.voucherbtn)).isChecked());
        assertEquals("15%", text(activity, R.id.text_tax_rate));
    }

    @Test
    public void serverPageShowsTheSavedChoice() {
        SetFragmentActivity activity = kiosk.settings();
        activity.findViewById(R.id.connect_set_btn).performClick();
        assertEquals("수동", text(activity, R.id.server_type_value));
        assertEquals("127.0.0.1", text(activity, R.id.server_ip_value));
        assertEquals(String.valueOf(kiosk.host.port()), text(activity, R.id.server_port_value));

        // The page reads SAVED_IP_TYPE only when it opens, so it is reopened to show the TEST
        // label.
        kiosk.prefs().edit().putString("SAVED_IP_TYPE", "TEST").commit();
        activity.findViewById(R.id.dash_board_btn).performClick();
        activity.findViewById(R.id.connect_set_btn).performClick();
        assertEquals("테스트", text(activity, R.id.server_type_value));
    }

    @Test
    public void manualAddressNeedsFourPartsAndAPort() {
        SetFragmentActivity activity = kiosk.settings();
        // An address with only three parts is rejected by a toast as soon as the page opens.
        kiosk.prefs().edit().putString("SAVED_IP_ADDRESS", "10.0.0").commit();
        activity.findViewById(R.id.connect_set_btn).performClick();
        Kiosk.waitForToast("잘못된 IP주소 또는 Port 입니다. 다시 설정 해 주시기 바랍니다.");

        ShadowToast.reset();
        // The toast is reset first so the earlier one cannot satisfy the next wait. A four-part
        // address with port 0 must be rejected in the same way.
        kiosk.prefs().edit().putString("SAVED_IP_ADDRESS", "10.0.0.1").putInt("SAVED_ADDRESS_PORT", 0).commit();
        activity.findViewById(R.id.dash_board_btn).performClick();
        activity.findViewById(R.id.connect_set_btn).performClick();
        Kiosk.waitForToast("잘못된 IP주소 또는 Port 입니다. 다시 설정 해 주시기 바랍니다.");
    }

    @Test
    public void appInfoShowsTextsUploadsLogsAndOpensTheInstallPage() {
        SetFragmentActivity activity = kiosk.settings();
        activity.findViewById(R.id.app_info_btn).performClick();
        assertEquals("FinKiosk-Release", text(activity, R.id.appinfo_status_value));
        assertEquals("Ver.1.1.1 BuildCode : 26", text(activity, R.id.appinfo_version_value));
        assertEquals("Acme Corp", text(activity, R.id.appinfo_company_value));

        ((Button) activity.findViewById(R.id.appinfo_log_upload_btn)).performClick();
        // Before any business row is stored, the upload finishes with a toast and leaves upload
        // empty.
        Kiosk.waitForToast("저장된 로그 파일이 없습니다.");

        kiosk.storeBusiness("1234567890", "P000000001", "71234567", "N");
        // Once the row is loaded, the upload writes a single file named from
        // 1234567890_P000000001_.
        activity.loadBusinessInfo(true);
        ((Button) activity.findViewById(R.id.appinfo_log_upload_btn)).performClick();
        Kiosk.waitForToast("저장된 로그 업로드가 완료 되었습니다.");
        String[] saved = new File(kiosk.context.getFilesDir(), "upload").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("1234567890_P000000001_"));

        // The install button starts an ACTION_VIEW intent for the install page, the same one the
        // tap test reaches.
        activity.findViewById(R.id.appinfo_install_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.vendor.example/install.do", started.getDataString());
    }

    @Test
    public void trimmingMemoryStopsLoggingResetsTheReaderAndFinishes() {
        // The reader frame count is taken from a connected activity, so any new frame after
        // trimming can be detected.
        SetFragmentActivity activity = kiosk.connected();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(kiosk.context, SetFragmentActivity.class);
        ActivityManager manager = (ActivityManager) kiosk.context.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager reports one task based on SetFragmentActivity, so the
        // application sees the settings screen as its base activity when memory is trimmed.
        shadowOf(manager).setTasks(Collections.singletonList(task));
        int before = kiosk.reader.requests.size();
        // 20 is ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN.
        activity.getApplication().onTrimMemory(20);
        assertFalse(AppLog.writeEnable);
        assertTrue(activity.isFinishing());
        // The reset frame may arrive after onTrimMemory returns, so the test polls for a new last
        // frame with 0x30 at index 9 beyond the earlier count.
        Kiosk.waitFor("reset frame", () -> kiosk.reader.requests.size() > before
                && kiosk.reader.requests.get(kiosk.reader.requests.size() - 1)[9] == 0x30);
    }
}
