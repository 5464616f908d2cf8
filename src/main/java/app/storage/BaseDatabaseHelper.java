/*
 * Base helper for the app.db database at version 1. When that database is first created, it makes
 * a payment history table and a dongle verification history table with Korean column names.
 * onCreate and onUpgrade are final, so subclasses cannot change this schema; the stores keep their
 * own databases through AppDatabaseHelper.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    public BaseDatabaseHelper(Context context) {
        super(context, "app.db", (SQLiteDatabase.CursorFactory) null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE 결제내역 (_id INTEGER PRIMARY KEY AUTOINCREMENT, 영수증번호 TEXT, 거래구분 TEXT, 승인일자 TEXT, 승인시간 TEXT, 카드번호 TEXT, 할부개월 TEXT, 총액 REAL, 공급가액 REAL, 부가세액 REAL, 승인번호 TEXT, 취소영수증번호 TEXT,발급사코드 TEXT, 발급사명 TEXT, 매입사코드 TEXT, 매입사명 TEXT,NOTICE TEXT, 기준영수증번호 TEXT, 가맹점번호 TEXT, 현금영수증취소사유코드 TEXT,UNIQNUM TEXT);");
        db.execSQL("CREATE TABLE 동글유효성검증내역 (_id INTEGER PRIMARY KEY AUTOINCREMENT, 동글명, TEXT, 검증일자 TEXT, 검증결과 TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
