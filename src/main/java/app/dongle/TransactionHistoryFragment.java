/*
 * Screen that lists dongle verification records between a start and an end date, read from
 * DongleVerifyStore in reverse cursor order, and offers an integrity-check button. The two date
 * fields open a DatePickerDialog. pickerTarget tells the shared DatePickListener which of the two
 * dates to overwrite. Both dates start at today, and records for that range are loaded once while
 * the view is created. Text sizes follow the activity's screen dimensions and are applied again on
 * configuration changes.
 */
package app.dongle;

import app.kiosk.handler.SetFragmentTask;
import app.kiosk.handler.UiTask;
import app.storage.DongleVerifyStore;
import app.kiosk.util.RefreshRunnable;
import app.utils.HexTextUtils;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalia.finkiosk.R;
import com.pridalia.finkiosk.SetFragmentActivity;
import com.pridalia.finkiosk.modules.USBController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TransactionHistoryFragment extends Fragment implements View.OnClickListener {
    public DatePickerDialog datePickerDialog;
    public View rootView;
    public InfoListAdapter adapter;
    /**
     * When the list already exists, loadRecords clears it in place rather than replacing it.
     */
    public ArrayList records;
    public TextView startDateText;
    public TextView endDateText;
    public RecyclerView recyclerView;
    public String startDate;
    public String endDate;
    public float textSize = 0.0f;

    /**
     * Column names read from each cursor row in loadRecords.
     */
    public final String dateColumn = "DATE";
    public final String timeColumn = "TIME";
    public final String contentColumn = "CONTENT";
    public final String resultColumn = "RESULT";

    /**
     * pickerTarget is 0 for the start date and endDateMode, 1, for the end date; DatePickListener
     * compares against both when a date is set.
     */
    public final int endDateMode = 1;
    public int pickerTarget = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.fragment_transhistory, container, false);
        this.rootView = rootView;
        applyTextSizes();
        this.records = new ArrayList();

        // 버튼
        Button authcheckbtn = this.rootView.findViewById(R.id.authcheckbtn);
        authcheckbtn.setOnClickListener(this);
        Button defaultbtn = this.rootView.findViewById(R.id.defualtbtn);
        defaultbtn.setOnClickListener(this);


        this.startDateText = this.rootView.findViewById(R.id.startdate);
        this.endDateText = this.rootView.findViewById(R.id.enddate);
        this.startDateText.setOnClickListener(this);
        this.endDateText.setOnClickListener(this);

        this.recyclerView = this.rootView.findViewById(R.id.historyrecyclerView);

        // Both dates default to today in yyyy-MM-dd, the same format DatePickListener writes and
        // loadRecords parses.
        Calendar AndroidCalendar = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        this.startDate = date.format(new Date(AndroidCalendar.getTimeInMillis()));
        this.endDate = date.format(new Date(AndroidCalendar.getTimeInMillis()));

        this.startDateText.setText(this.startDate);
        this.endDateText.setText(this.endDate);
        // The initial load covers the single-day range of today.
        loadRecords(this.startDate, this.endDate);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new InfoListAdapter(1, this);
        this.recyclerView.setAdapter(this.adapter);

        return this.rootView;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.authcheckbtn: {
                SetFragmentActivity parent = (SetFragmentActivity) getActivity();
                // With a reader connected, a status message is posted and the reset command is
                // sent. SetFragmentTask(parent, 3) then runs 500 ms later through a Handler on the
                // current thread's looper.
                if (USBController.getInstance(parent.appContext).isConnected()) {
                    parent.runOnUiThread(new UiTask(parent, "무결성 검사를 시작 합니다.", 0));
                    USBController.getInstance(parent.appContext).sendCommandResetDongle();
                    new Handler().postDelayed(new SetFragmentTask(parent, 3), 500L);
                    break;
                }
                parent.showToast("연결된 리더기가 없습니다.", Toast.LENGTH_SHORT);
                break;
            }
            case R.id.defualtbtn:
                // Posts a RefreshRunnable built with 4 and this fragment to the UI thread.
                getActivity().runOnUiThread(new RefreshRunnable(4, this));
                break;
            case R.id.enddate:
                showDatePicker(this.endDateMode);
                break;
            case R.id.startdate:
                showDatePicker(0);
                break;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newconfig) {
        mCalled = true;
        applyTextSizes();
    }

    @Override
    public final void onResume() {
        mCalled = true;
        SetFragmentActivity acc = (SetFragmentActivity) getActivity();
        acc.updateTitle("무결성검");
    }

    public final void showDatePicker(int target) {
        // The target is stored first because DatePickListener reads it only when a date is set.
        // Any earlier dialog is dismissed and dropped before the new one is built.
        pickerTarget = target;
        Calendar calendar = Calendar.getInstance();
        if (this.datePickerDialog != null) {
            if (this.datePickerDialog.isShowing()) {
                this.datePickerDialog.dismiss();
            }
            this.datePickerDialog = null;
        }
        // The dialog always opens on today's date, not on the date currently shown.
        this.datePickerDialog = new DatePickerDialog(requireContext(),
                new DatePickListener(this),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        this.datePickerDialog.show();
    }

    public final void applyTextSizes() {
        if (1 == getResources().getConfiguration().orientation) {
            this.textSize = SetFragmentActivity.screenHeight / 80.0f;
        } else {
            this.textSize = SetFragmentActivity.screenWidth / 80.0f;
        }
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.startdate), this.textSize);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.enddate), this.textSize);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.defualtbtn), this.textSize * 1.2f);

        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.tidLabel), this.textSize);
        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.valueTv), this.textSize);

        HexTextUtils.setTextSizeCompat((TextView) this.rootView.findViewById(R.id.authcheckbtn), this.textSize);

        // Null on the first call from onCreateView, because the adapter is created later there.
        if (this.adapter != null) {
            this.adapter.observable.notifyChanged();
        }
    }

    public final void loadRecords(String startDate , String endDate) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The range check parses the startDate and endDate fields, while the query below uses
            // the parameters; onCreateView passes the fields themselves.
            Date parsStartDate = dateFormat.parse(this.startDate);
            Date parsEndDate = dateFormat.parse(this.endDate);

            // Only a start strictly after the end is rejected, so equal dates pass. A rejected or
            // unparsable range posts SetFragmentTask(acc, 0) and returns, leaving records
            // untouched.
            if (parsStartDate.getTime() > parsEndDate.getTime()) {
                SetFragmentActivity acc = (SetFragmentActivity) getActivity();
                acc.runOnUiThread(new SetFragmentTask(acc, 0));
                return;
            }
        } catch (ParseException e) {
            SetFragmentActivity acc = (SetFragmentActivity) getActivity();
            acc.runOnUiThread(new SetFragmentTask(acc, 0));
            return;
        }

        if (this.records == null) {
            this.records = new ArrayList();
        } else {
            this.records.clear();
        }


        // The store is opened before the query and closed in the finally block below.
        DongleVerifyStore dongleVerifyStore = new DongleVerifyStore(requireContext());
        Cursor c = null;
        dongleVerifyStore.open();

        try {
            c = dongleVerifyStore.queryByDateRange(startDate , endDate);
            if (c != null) {
                // An empty result shows the loss_history toast. A null cursor shows nothing and
                // leaves records empty.
                if (c.getCount() > 0) {
                    // Iterate over all records and add to the list
                    if (c.moveToLast()) {
                        // Iteration starts at the last row and moves backwards, so rows A, B, C in
                        // the cursor end up in records as C, B, A.
                        do {
                            String date = c.getString(c.getColumnIndexOrThrow(this.dateColumn));
                            String time = c.getString(c.getColumnIndexOrThrow(this.timeColumn));
                            String content = c.getString(c.getColumnIndexOrThrow(this.contentColumn));
                            String result = c.getString(c.getColumnIndexOrThrow(this.resultColumn));
                            // Each TransactionRecord decodes its content from hex in its
                            // constructor.
                            this.records.add(new TransactionRecord(date ,time , content , result));
                        } while (c.moveToPrevious());
                    }
                    c.close();
                } else {
                    SetFragmentActivity acc = (SetFragmentActivity) getActivity();
                    acc.showToast(getResources().getString(R.string.loss_history), Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor and the store are closed on every path, including when the query throws.
            if (c != null) {
                c.close();
            }
            try {
                dongleVerifyStore.close();
            } catch (Exception e) {
                // Ignore close exception
            }
        }
    }
}
