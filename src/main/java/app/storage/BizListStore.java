/*
 * Stores business and terminal records in the BIZ_LIST table of a database named BIZ, version 2,
 * reached through an AppDatabaseHelper rather than the inherited app.db helper. open() must run
 * first, because it sets the helper and database that close() and both queries use. The queries
 * return cursors already moved to their first row, or null when the table is empty; callers own
 * the returned cursors and close them.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import checksum.Checksum;

public final class BizListStore extends BaseDatabaseHelper {
    /**
     * category is also used as the database file name passed to AppDatabaseHelper.
     */
    public final String category = "BIZ";
    public final String column1 = "COLUMN1";
    public final String column2 = "COLUMN2";
    public final String column3 = "COLUMN3";
    public final String column4 = "COLUMN4";
    public final String column5 = "COLUMN5";
    public final String columnBizAddress = "BizAddress";
    public final String columnBizCallNumber = "BizCallNumber";
    public final String columnBizName = "BizName";
    public final String columnBizNumber = "BizNumber";
    public final String columnDestpk = "Destpk";
    public final String columnKeyIndex = "KeyIndex";
    public final String columnNocvmAmount = "NOCVMAmount";
    public final String columnOwnersName = "OwnersName";
    public final String columnPosConfirm = "PosConfirm";
    public final String columnPosNumber = "PosNumber";
    public final String columnTerminalNumber = "TerminalNumber";
    public final String columnUsedCheck = "UsedCheck";
    public final Context context;
    public final String createSql;
    public SQLiteDatabase database;
    public AppDatabaseHelper helper;
    public final String tableName = "BIZ_LIST";
    public final String tag = BizListStore.class.getSimpleName();
    /**
     * Field initializers run after super(context) returns, so these values are set by the time the
     * constructor body and open() read them.
     */
    public final int version = 2;

    public BizListStore(Context context) {
        super(context);
        // Twelve columns are required text, while COLUMN1 to COLUMN5 have no type or constraint
        // and may hold null or any value.
        this.createSql = "create table " + this.tableName + " (_id integer primary key autoincrement, " + this.columnPosConfirm + " text not null, " + this.columnUsedCheck + " text not null, " + this.columnTerminalNumber + " text not null, " + this.columnBizNumber + " text not null, " + this.columnBizName + " text not null, " + this.columnOwnersName + " text not null, " + this.columnBizAddress + " text not null, " + this.columnBizCallNumber + " text not null, " + this.columnPosNumber + " text not null, " + this.columnKeyIndex + " text not null, " + this.columnDestpk + " text not null, " + this.columnNocvmAmount + " text not null, " + this.column1 + ", " + this.column2 + ", " + this.column3 + ", " + this.column4 + ", " + this.column5 + ");";
        this.context = context;
    }

    @Override
    public final void close() {
        // Closes the database opened by open(). Before open() the helper is null, and this throws
        // NullPointerException.
        this.helper.close();
    }

    public final Cursor queryByBizAndPos(String bizNumber, String posNumber) {
        // Counting first lets an empty table return null instead of an empty cursor; the count
        // cursor is closed once it has been read.
        Cursor countCursor = this.database.rawQuery("SELECT COUNT(*) FROM " + this.tableName, (String[]) null);
        if (countCursor != null && countCursor.getCount() > 0) {
            countCursor.moveToFirst();
            int count = countCursor.getInt(0);
            countCursor.close();
            if (count == 0) {
                return null;
            }
            // If the table has rows but none match the business and POS number, a cursor is still
            // returned, with zero rows and moveToFirst returning false.
            Cursor result = this.database.query(true, this.tableName, new String[]{"_id", this.columnPosConfirm, this.columnUsedCheck, this.columnTerminalNumber, this.columnBizNumber, this.columnBizName, this.columnOwnersName, this.columnBizAddress, this.columnBizCallNumber, this.columnPosNumber, this.columnKeyIndex, this.columnDestpk, this.columnNocvmAmount, this.column1, this.column2, this.column3, this.column4, this.column5}, this.columnBizNumber + "=? AND " + this.columnPosNumber + "=?", new String[]{bizNumber, posNumber}, (String) null, (String) null, (String) null, (String) null);
            if (result != null) {
                result.moveToFirst();
            }
            return result;
        }
        return null;
    }

    public final Cursor queryConfirmed() {
        Cursor countCursor = this.database.rawQuery("SELECT COUNT(*) FROM " + this.tableName, (String[]) null);
        if (countCursor != null && countCursor.getCount() > 0) {
            countCursor.moveToFirst();
            int count = countCursor.getInt(0);
            countCursor.close();
            if (count == 0) {
                return null;
            }
            String sortColumn = this.columnPosConfirm;
            // Only rows whose PosConfirm is exactly "Y" match. If the table has rows but none are
            // confirmed, the cursor is empty rather than null.
            Cursor result = this.database.query(true, this.tableName, new String[]{"_id", this.columnPosConfirm, this.columnUsedCheck, this.columnTerminalNumber, this.columnBizNumber, this.columnBizName, this.columnOwnersName, this.columnBizAddress, this.columnBizCallNumber, this.columnPosNumber, this.columnKeyIndex, this.columnDestpk, this.columnNocvmAmount, this.column1, this.column2, this.column3, this.column4, this.column5}, Checksum.concat(sortColumn, "=?"), new String[]{"Y"}, (String) null, (String) null, Checksum.concat(sortColumn, " DESC"), (String) null);
            if (result != null) {
                result.moveToFirst();
            }
            return result;
        }
        return null;
    }

    public final void open() {
        // getWritableDatabase runs onCreate on first use to create BIZ_LIST, and throws
        // SQLiteException if the database cannot be opened.
        AppDatabaseHelper appDatabaseHelper = new AppDatabaseHelper(this, this.context);
        this.helper = appDatabaseHelper;
        this.database = appDatabaseHelper.getWritableDatabase();
    }
}
