/*
 * Fills one part of the dashboard per run, chosen by the mode given to the constructor: mode 0
 * shows the merchant name and tax rate, mode 1 the selected server, and any other mode whether the
 * dongle was verified today. It writes straight into the owner fragment's rootView, so run() must
 * execute on the UI thread, which Android requires for view changes. Settings are read through the
 * SharedPreferences that ContentHolder holds for the fragment's context. The verification check
 * reads the newest row from DongleVerifyStore and then closes the store.
 */
package app.dongle;

import app.card.MerchantInfo;
import app.storage.DongleVerifyStore;
import app.utils.ByteUtils;
import app.utils.ContentHolder;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.fragments.DashBoardFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import checksum.Checksum;

public final class DashBoardUpdater implements Runnable {
    public final int mode;
    public final DashBoardFragment owner;

    public DashBoardUpdater(DashBoardFragment fragment, int mode) {
        this.mode = mode;
        this.owner = fragment;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        DashBoardFragment fragment = this.owner;
        switch (mode) {
            case 0: {
                // loadBusinessInfo(false) may return null, in which case the name shows the "none"
                // placeholder. The tax rate falls back to "10" when it was never saved and is
                // shown as 10%.
                MerchantInfo merchant = ((SetFragmentActivity) fragment.getActivity()).loadBusinessInfo(false);
                if (merchant != null) {
                    ((TextView) fragment.rootView.findViewById(R.id.merchant_name_value)).setText(merchant.businessName);
                } else {
                    ((TextView) fragment.rootView.findViewById(R.id.merchant_name_value)).setText("없음");
                }
                ((TextView) fragment.rootView.findViewById(R.id.dashboard_tax_rate_value))
                        .setText(((SharedPreferences) ContentHolder.getInstance(fragment.context).target).getString("TAX_RATE", "10") + "%");
                return;
            }
            case 1: {
                // A missing setting counts as REAL, and any other stored type leaves the server
                // label unchanged. For DIRECT, the label adds the saved address in parentheses, or
                // empty parentheses if no address was saved.
                String ipType = ((SharedPreferences) ContentHolder.getInstance(fragment.context).target).getString("SAVED_IP_TYPE", "REAL");
                if ("TEST".equals(ipType)) {
                    ((TextView) fragment.rootView.findViewById(R.id.dashboard_server_value)).setText("테스트 서버");
                } else if ("REAL".equals(ipType)) {
                    ((TextView) fragment.rootView.findViewById(R.id.dashboard_server_value)).setText("운영 서버");
                } else if ("DIRECT".equals(ipType)) {
                    String label = "수동 서버 ("
                            + ((SharedPreferences) ContentHolder.getInstance(fragment.context).target).getString("SAVED_IP_ADDRESS", "") + ")";
                    ((TextView) fragment.rootView.findViewById(R.id.dashboard_server_value)).setText(label);
                }
                return;
            }
            default: {
                TextView statusView = fragment.rootView.findViewById(R.id.dashboard_verify_status);
                // Starts as unconfirmed, so any path that finds no valid record from today leaves
                // this text in place.
                statusView.setText("미확인");
                DongleVerifyStore store = new DongleVerifyStore(fragment.context);
                try {
                    store.open();
                    SQLiteDatabase database = store.database;
                    String tableName = store.tableName;
                    String columnDate = store.columnDate;
                    // newest verification record only
                    Cursor cursor = database.query(tableName, new String[]{"_id", columnDate, store.columnTime, store.columnContent, store.columnResult}, null, null, null, null,
                            Checksum.concat(columnDate, " DESC, " + store.columnTime + " DESC"), "1");
                    // Ordering by date and then time descending with a limit of 1 keeps only the
                    // newest row, so moveToLast lands on it. An empty table only shows a toast and
                    // leaves the status unconfirmed.
                    if (cursor.getCount() <= 0) {
                        ((SetFragmentActivity) fragment.getActivity()).showToast(fragment.getResources().getString(R.string.no_verify_history), Toast.LENGTH_SHORT);
                    } else if (cursor.moveToLast()) {
                        // The column names come from the fragment's DATE_KEY and CONTENT_KEY, and
                        // getColumnIndexOrThrow raises IllegalArgumentException if the cursor
                        // lacks them. The date must parse as yyyy-MM-dd; a ParseException is
                        // swallowed and keeps the unconfirmed text.
                        String dateText = cursor.getString(cursor.getColumnIndexOrThrow(fragment.DATE_KEY));
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date date = format.parse(dateText);
                            Calendar verified = Calendar.getInstance();
                            verified.setTime(date);
                            Calendar now = Calendar.getInstance();
                            // Only a record from the current calendar day can mark the dongle
                            // confirmed, compared by year, month and day in the default time zone.
                            // An older success stays unconfirmed.
                            if (now.get(Calendar.YEAR) == verified.get(Calendar.YEAR)
                                    && now.get(Calendar.MONTH) == verified.get(Calendar.MONTH)
                                    && now.get(Calendar.DAY_OF_MONTH) == verified.get(Calendar.DAY_OF_MONTH)) {
                                String result = cursor.getString(cursor.getColumnIndexOrThrow(fragment.CONTENT_KEY));
                                // the result is stored either as plain text or hex-encoded
                                if ("검증성공".equals(result)) {
                                    statusView.setText("확인완료");
                                } else if ("검증성공".equals(new String(ByteUtils.hexToBytes(result)))) {
                                    statusView.setText("확인완료");
                                }
                            }
                        } catch (ParseException e) {
                        }
                    }
                    cursor.close();
                } finally {
                    // Errors from closing are swallowed so they cannot replace an exception thrown
                    // by the query. If open() failed before the helper existed, close() fails and
                    // that failure is ignored as well.
                    try {
                        store.close();
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }
    }
}
