package com.pridalia.finkiosk;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    @Test
    public void usbReaderShows() {
        kiosk.reader.plugIn(kiosk.context, true);
        SetFragmentActivity activity = Robolectric.buildActivity(SetFragmentActivity.class).setup().get();
        assertEquals("설정정보", ((TextView) activity.findViewById(R.id.title_label)).getText().toString());
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        Kiosk.waitFor("dashboard", () -> "연결 (SR0000000001)".equals(((TextView) activity.findViewById(R.id.dashboard_textview_dongle_status)).getText().toString()));
    }
}
