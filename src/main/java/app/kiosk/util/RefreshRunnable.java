/*
 * Holds a fragment and runs two steps on it in a fixed order. It loads records for the dates the
 * fragment holds when run is called, not when the runnable was built, and then notifies the
 * adapter's observable so observers redraw from the newly loaded data.
 */
package app.kiosk.util;

import app.dongle.TransactionHistoryFragment;

/**
 * Reloads the integrity-check history for the fragment's start and end dates and redraws the list.
 * Posted to the UI thread by the search button and after an integrity check.
 */
public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final TransactionHistoryFragment fragment;

    public RefreshRunnable(int kind, TransactionHistoryFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.loadRecords(fragment.startDate, fragment.endDate);
        fragment.adapter.observable.notifyChanged();
    }
}
