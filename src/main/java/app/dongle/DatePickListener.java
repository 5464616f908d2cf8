/*
 * Takes the date chosen in the transaction-history date dialog and stores it on the owning
 * fragment as yyyy-MM-dd. The fragment's pickerTarget decides whether it becomes the start or the
 * end of the range, and the matching text view then shows it.
 */
package app.dongle;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public final class DatePickListener implements DatePickerDialog.OnDateSetListener {
    public final TransactionHistoryFragment transactionHistoryFragment;

    public DatePickListener(TransactionHistoryFragment transactionHistoryFragment) {
        this.transactionHistoryFragment = transactionHistoryFragment;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        if (this.transactionHistoryFragment.pickerTarget == 0) {
            TransactionHistoryFragment fragment = this.transactionHistoryFragment;
            // DatePicker months are zero-based, so month + 1 is written; year 7, month 0, day 5
            // becomes 0007-01-05.
            fragment.startDate = String.format("%04d-%02d-%02d", year, month + 1, day);
            this.transactionHistoryFragment.startDateText.setText(this.transactionHistoryFragment.startDate);
            return;
        }
        // A pickerTarget that is neither 0 nor endDateMode leaves both dates unchanged.
        if (this.transactionHistoryFragment.pickerTarget == this.transactionHistoryFragment.endDateMode) {
            TransactionHistoryFragment fragment2 = this.transactionHistoryFragment;
            fragment2.endDate = String.format("%04d-%02d-%02d", year, month + 1, day);
            this.transactionHistoryFragment.endDateText.setText(this.transactionHistoryFragment.endDate);
        }
    }
}
