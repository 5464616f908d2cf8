/*
 * Opens the separate database of one store, either BizListStore or DongleVerifyStore. It uses that
 * store's category as the file name and its version as the schema version. The kind field, fixed
 * by the constructor used, selects which store's create statement runs when SQLite first creates
 * the database.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AppDatabaseHelper extends SQLiteOpenHelper {
    public final int kind;
    public final BaseDatabaseHelper owner;

    public AppDatabaseHelper(BizListStore store, Context context) {
        super(context, store.category, (SQLiteDatabase.CursorFactory) null, store.version);
        this.kind = 0;
        this.owner = store;
    }

    public AppDatabaseHelper(DongleVerifyStore store, Context context) {
        super(context, store.category, (SQLiteDatabase.CursorFactory) null, store.version);
        this.kind = 1;
        this.owner = store;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Kind 0 is set only by the BizListStore constructor, so each cast matches the owner's
        // actual type.
        switch (this.kind) {
            case 0:
                db.execSQL(((BizListStore) this.owner).createSql);
                return;
            default:
                db.execSQL(((DongleVerifyStore) this.owner).createSql);
                return;
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (this.kind) {
            case 0:
                String bizTag = ((BizListStore) this.owner).tag;
                return;
            default:
                String dongleTag = ((DongleVerifyStore) this.owner).tag;
                return;
        }
    }
}
