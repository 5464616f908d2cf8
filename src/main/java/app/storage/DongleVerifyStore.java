/*
 * Keeps dongle verification records (date, time, content, result) in DONGLE_VERIFY_LIST inside a
 * database named SETTINGS, version 2, opened through AppDatabaseHelper. open() must run before
 * inserts, queries or close(). DashBoardUpdater reads the newest row from this table.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DongleVerifyStore extends BaseDatabaseHelper {
    public final String category = "SETTINGS";
    public final String columnContent = "CONTENT";
    public final String columnDate = "DATE";
    public final String columnResult = "RESULT";
    public final String columnTime = "TIME";
    public final Context context;
    public final String createSql;
    public SQLiteDatabase database;
    public AppDatabaseHelper helper;
    public final String tableName = "DONGLE_VERIFY_LIST";
    public final String tag = DongleVerifyStore.class.getSimpleName();
    public final int version = 2;

    public DongleVerifyStore(Context context) {
        super(context);
        this.createSql = "create table " + this.tableName + " (_id integer primary key autoincrement, " + this.columnDate + " text not null, " + this.columnTime + " text not null, " + this.columnContent + " text not null, " + this.columnResult + " text not null);";
        this.context = context;
    }

    @Override
    public final void close() {
        this.helper.close();
    }

    public final Cursor queryByDateRange(String fromDate, String toDate) {
        // between is inclusive and compares the stored text, so the range is in date order only
        // when dates are written year first with a fixed width, such as the yyyy-MM-dd form
        // DashBoardUpdater parses. A null bound becomes the text "null" through String.valueOf.
        String selection = this.columnDate + " between ? and ?";
        String[] selectionArgs = {String.valueOf(fromDate), String.valueOf(toDate)};
        return this.database.query(this.tableName, new String[]{"_id", this.columnDate, this.columnTime, this.columnContent, this.columnResult}, selection, selectionArgs, (String) null, (String) null, (String) null);
    }

    public final void insertRecord(String date, String time, String content, String result) {
        ContentValues values = new ContentValues();
        values.put(this.columnDate, date);
        values.put(this.columnTime, time);
        values.put(this.columnContent, content);
        values.put(this.columnResult, result);
        // All four columns are NOT NULL, so a null argument makes the insert fail;
        // SQLiteDatabase.insert reports this by returning -1 instead of throwing.
        this.database.insert(this.tableName, (String) null, values);
    }

    public final void open() {
        AppDatabaseHelper appDatabaseHelper = new AppDatabaseHelper(this, this.context);
        this.helper = appDatabaseHelper;
        this.database = appDatabaseHelper.getWritableDatabase();
    }
}
