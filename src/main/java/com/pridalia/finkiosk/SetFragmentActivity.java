/*
 * Runs the kiosk's settings screen. It sizes a column of six menu buttons from the window metrics
 * and swaps the matching settings fragment into view. As the PosCallback it receives the
 * card-reader callbacks, storing the reported reader info in dongleInfo and posting
 * SetFragmentTask runs to the UI thread. onPacketReceived performs the key download round trip and
 * injects the key into the reader. saveTerminalInfo writes terminalInfo and dongleInfo into the
 * business table, and loadBusinessInfo reads the active row back into cachedBusiness; onCreate
 * must run first, since it sets appContext, fragmentManager and currentFragment, which the other
 * methods rely on.
 */
package com.pridalia.finkiosk;

import app.kiosk.handler.FieldFormatter;
import app.kiosk.handler.KeyboardLayoutListener;
import app.kiosk.handler.ActivityHolder;
import app.kiosk.handler.MessageHandler;
import app.kiosk.handler.SetFragmentTask;
import app.kiosk.handler.ToastTask;
import app.kiosk.handler.UiTask;

import app.dongle.AppInfoFragment;
import app.dongle.DeviceInfoFragment;
import app.dongle.PaymentSettingsFragment;
import app.dongle.ServerSettingsFragment;
import app.dongle.TransactionHistoryFragment;

import app.card.CardErrorInfo;
import app.card.CardResponse;
import app.card.MerchantInfo;
import app.card.PaymentMessage;
import app.card.SessionData;

import app.utils.ByteUtils;
import app.utils.ContentHolder;
import app.utils.HexTextUtils;

import app.storage.BizListStore;

import transaction.TransactionType;

import androidx.appcompat.app.AppCompatDialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalia.finkiosk.fragments.DashBoardFragment;
import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.ModuleHolder;
import com.pridalia.finkiosk.modules.PosCallback;
import com.pridalia.finkiosk.modules.PosTransport;
import com.pridalia.finkiosk.modules.USBController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SetFragmentActivity extends FragmentActivity implements PosCallback {
    private static final String ACT_STATE_KEY = "ACT_STATE_KEY";
    private static final String DEVICE_TYPE_KEY = "DeviceType";
    private static final String USB_DEVICE = "USB";
    private static final String BLUETOOTH_DEVICE = "BLUETOOTH";
    private static final String BLUETOOTH_LE_DEVICE = "BLUETOOTH LE";
    /**
     * Static, so every instance shares the size last measured by updateScreenMetrics; both stay 0
     * until that runs in onCreate.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Set to this in onCreate; onPacketReceived hands it to PosTransport and to the request
     * header, and saveTerminalInfo uses it for the preference store.
     */
    public SetFragmentActivity activityRef = null;
    public Context appContext;
    public String savedState;
    public FragmentManager fragmentManager;
    /**
     * A fresh record is made for each screen switch because one BackStackRecord can be committed
     * only once.
     */
    public BackStackRecord fragmentTransaction;
    /**
     * The fragment last committed; onConfigurationChanged forwards to it and connectDevice
     * branches on its type.
     */
    public Fragment currentFragment;
    public DashBoardFragment dashBoardFragment = null;
    public DeviceInfoFragment deviceSetFragment = null;
    public PaymentSettingsFragment paySetFragment = null;
    public ServerSettingsFragment connectSetFragment = null;
    public TransactionHistoryFragment verifyFragment = null;
    public AppInfoFragment appInfoFragment = null;
    /**
     * Name of the last requested screen; showFragment stores it even when the name matched no
     * fragment.
     */
    public String currentScreen;
    public Uri dataUri;
    /**
     * Filled by loadBusinessInfo and cleared both on a forced reload and in onDestroy.
     */
    public MerchantInfo cachedBusiness = null;
    public final String POS_CONFIRM = "PosConfirm";
    public final String TERMINAL_NUMBER = "TerminalNumber";
    public final String BIZ_NUMBER = "BizNumber";
    public final String BIZ_NAME = "BizName";
    public final String OWNERS_NAME = "OwnersName";
    public final String BIZ_ADDRESS = "BizAddress";
    public final String BIZ_CALL_NUMBER = "BizCallNumber";
    public final String POS_NUMBER = "PosNumber";
    public final String KEY_INDEX = "KeyIndex";
    public final String DESTPK = "Destpk";
    public final String NOCVM_AMOUNT = "NOCVMAmount";
    /**
     * Column names read back by loadBusinessInfo; a row whose COLUMN1 is "Y" is one that
     * saveTerminalInfo retired.
     */
    public final String COLUMN1 = "COLUMN1";
    public AppCompatDialog dialogTask;
    public AppCompatDialog eventHandler;
    /**
     * Reader info from the latest callback and null after onDisconnected; saveTerminalInfo and
     * onPacketReceived dereference it directly, so a reader must have reported before they run.
     */
    public CardResponse dongleInfo = null;
    /**
     * Session values that saveTerminalInfo copies into the business row; cleared after each save
     * and in onDestroy.
     */
    public SessionData terminalInfo = null;
    /**
     * The key download request in flight; released after the round trip, after a save and in
     * onDestroy.
     */
    public PaymentMessage pendingPacket = null;
    public EditText inputField;
    public Toast toast;
    /**
     * Counts the status re-sends made by onCancelled; onDongleInfoReceived, onDisconnected,
     * onResult and onComplete reset it to 0, as does the cancel after the tenth re-send.
     */
    public int retryCount = 0;
    /**
     * Scale unit set by updateScreenMetrics; the title text size is twice this value.
     */
    public float dpUnit = 0.0f;
    public boolean loaded = false;
    /**
     * Receives message 10003 when saveTerminalInfo fails to insert a row.
     */
    public final MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Measures the usable window in pixels and derives dpUnit from it. From API 30 the system-bar
     * insets are subtracted from the window bounds; older versions read the display metrics
     * directly.
     */
    public final void updateScreenMetrics() {
        int deviceWidth = 0;
        int deviceHeight = 0;
        if (Build.VERSION.SDK_INT >= 30) {
            final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            final Insets windowInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            deviceWidth = metrics.getBounds().width() - windowInsets.left - windowInsets.right;
            deviceHeight = metrics.getBounds().height() - windowInsets.top - windowInsets.bottom;
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            deviceWidth = metrics.widthPixels;
            deviceHeight = metrics.heightPixels;
        }
        screenWidth = deviceWidth;
        screenHeight = deviceHeight;
        // Landscape splits the height into 60 units and portrait splits the width into 70, so a
        // 1200 px landscape height and a 1400 px portrait width both give dpUnit 20.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            dpUnit = (float) screenHeight / 60.0f;
        } else {
            dpUnit = (float) screenWidth / 70.0f;
        }
    }

    public final void applyButtonTextSizes() {
        // Button text is 80% of the width divided by 50 in either orientation, so a width of 1000
        // gives 16. This needs screenWidth and dpUnit from updateScreenMetrics to be set first.
        final float buttonTextDp = ((float) screenWidth * 0.8f) / 50.0f;
        final TextView titleText = findViewById(R.id.title_label);
        HexTextUtils.setTextSizeCompat(titleText, dpUnit * 2.0f);
        final Button dashBoardBtn = findViewById(R.id.dash_board_btn);
        HexTextUtils.setTextSizeCompat(dashBoardBtn, buttonTextDp);
        final Button deviceSetBtn = findViewById(R.id.device_set_btn);
        HexTextUtils.setTextSizeCompat(deviceSetBtn, buttonTextDp);
        final Button paySetBtn = findViewById(R.id.pay_set_btn);
        HexTextUtils.setTextSizeCompat(paySetBtn, buttonTextDp);
        final Button connectSetBtn = findViewById(R.id.connect_set_btn);
        HexTextUtils.setTextSizeCompat(connectSetBtn, buttonTextDp);
        final Button verifyBtn = findViewById(R.id.verify_btn);
        HexTextUtils.setTextSizeCompat(verifyBtn, buttonTextDp);
        final Button appInfoBtn = findViewById(R.id.app_info_btn);
        HexTextUtils.setTextSizeCompat(appInfoBtn, buttonTextDp);
    }

    /**
     * Reads a deep-link data URI. With a null intent it uses the parent activity's intent if there
     * is a parent, and otherwise this activity's own intent.
     */
    public final void handleIntent(Intent intent) {
        if (null != intent) {
            dataUri = intent.getData();
        } else {
            if (null != getParent()) {
                dataUri = getParent().getIntent().getData();
            } else {
                dataUri = getIntent().getData();
            }
        }
        // When there is no data, or the URI has another scheme, the method ends before any reader
        // work.
        if (null == dataUri) {
            return;
        }
        if (!"fpispfdk".equals(dataUri.getScheme())) {
            return;
        }
        // A matching URI shows a status dialog and starts the reader connection; from onResume
        // this is a second connectDevice call, since onResume has already called it.
        runOnUiThread(new UiTask(this, "리더기 연결을 확인 중 입니다.", 0));
        connectDevice();
        // Any exception from reading the query parameters is printed and swallowed.
        try {
            final String scheme = dataUri.getScheme();
            for (String key : dataUri.getQueryParameterNames()) {
                if ("callbackAppUrl".equals(key)) {
                    final String callbackUrl = dataUri.getQueryParameter("callbackAppUrl");
                }
                if ("businessNumber".equals(key)) {
                    final String businessNumber = dataUri.getQueryParameter("businessNumber");
                }
                if ("productNumber".equals(key)) {
                    final String productNumber = dataUri.getQueryParameter("productNumber");
                }
                if ("mobileCertificationName".equals(key)) {
                    final String certName = dataUri.getQueryParameter("mobileCertificationName");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached business, rebuilding it from the store's confirmed rows when forceReload
     * is set or nothing is cached. The cursor is walked from the last row to the first, and every
     * row whose COLUMN1 is not "Y" overwrites cachedBusiness, so the value that survives comes
     * from the earliest such row. With rows A, B and C where C is "Y", C is skipped, B is stored,
     * then A replaces it. With no rows a toast is shown and null is returned.
     */
    public final MerchantInfo loadBusinessInfo(boolean forceReload) {
        // Dropping the cache first makes the rebuild below run even when a value was cached.
        if (forceReload) {
            if (null != cachedBusiness) {
                cachedBusiness.clear();
            }
            cachedBusiness = null;
        }
        if (null == cachedBusiness) {
            final BizListStore bizStore = new BizListStore(appContext);
            bizStore.open();
            final Cursor cursor = bizStore.queryConfirmed();
            if (null != cursor && 0 < cursor.getCount()) {
                if (cursor.moveToLast()) {
                    // The row count bounds the loop, so each row is visited once. moveToPrevious
                    // runs in both the normal path and the catch path, so a row that throws, such
                    // as one with a null COLUMN1, does not stall the walk.
                    for (int idx = 0; idx < cursor.getCount(); ++idx) {
                        try {
                            // Rows marked "Y" in COLUMN1 are skipped
                            if (!cursor.getString(cursor.getColumnIndexOrThrow(COLUMN1)).equals("Y")) {
                                final String strPosConfirm = cursor.getString(cursor.getColumnIndexOrThrow(POS_CONFIRM));
                                final String strColumn1 = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN1));
                                final String strTid = cursor.getString(cursor.getColumnIndexOrThrow(TERMINAL_NUMBER));
                                final String strMid = cursor.getString(cursor.getColumnIndexOrThrow(BIZ_NUMBER));
                                final String strStoreName = cursor.getString(cursor.getColumnIndexOrThrow(BIZ_NAME));
                                final String strBossName = cursor.getString(cursor.getColumnIndexOrThrow(OWNERS_NAME));
                                final String strStoreAddress = cursor.getString(cursor.getColumnIndexOrThrow(BIZ_ADDRESS));
                                final String strPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(BIZ_CALL_NUMBER));
                                final String strPosSerialNum = cursor.getString(cursor.getColumnIndexOrThrow(POS_NUMBER));
                                final String strKeyIndex = cursor.getString(cursor.getColumnIndexOrThrow(KEY_INDEX));
                                final String strDestpk = cursor.getString(cursor.getColumnIndexOrThrow(DESTPK));
                                final String NOCVMAmount = cursor.getString(cursor.getColumnIndexOrThrow(NOCVM_AMOUNT));
                                cachedBusiness = new MerchantInfo(strTid, strMid, strStoreName, strBossName, strStoreAddress, strPhoneNumber, strPosSerialNum, strKeyIndex, strDestpk);
                            }
                            cursor.moveToPrevious();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An unreadable row is passed over like the others.
                            cursor.moveToPrevious();
                        }
                    }
                }
            } else {
                showToast("인증된 사업장이 없습니다.", Toast.LENGTH_SHORT);
            }
            // The cursor and the store are closed on both the empty and the non-empty path.
            if (null != cursor) {
                cursor.close();
            }
            bizStore.close();
        }
        return cachedBusiness;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Metrics are measured first and sizes applied second, because applyButtonTextSizes reads
        // what updateScreenMetrics writes. The current fragment, set in onCreate, gets the change
        // last.
        super.onConfigurationChanged(newConfig);
        updateScreenMetrics();
        applyButtonTextSizes();
        currentFragment.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedState comes back from the bundle that onSaveInstanceState writes.
        if (null != savedInstanceState) {
            savedState = savedInstanceState.getString(ACT_STATE_KEY);
        }
        activityRef = this;
        appContext = getApplicationContext();
        setContentView(R.layout.activity_setfragment);
        final ActivityHolder layoutCallback = new ActivityHolder(this);
        final View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // The keyboard layout listener watches the first child of the content view and reports
        // through the ActivityHolder.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(rootView, layoutCallback));
        // These preferences are written on every creation, so the device type returns to USB each
        // time, even after onCardEvent has stored Bluetooth.
        ContentHolder.getInstance(appContext).savePreference("SAVED_IP_TYPE", "REAL");
        ContentHolder.getInstance(appContext).savePreference(DEVICE_TYPE_KEY, USB_DEVICE);
        final SharedPreferences.Editor editor = ((SharedPreferences) ContentHolder.getInstance(appContext).target).edit();
        editor.putBoolean("USE_VAT", false);
        // commit writes synchronously, so USE_VAT is false on disk before onCreate continues.
        editor.commit();
        final FrameLayout mainScreenLayout = findViewById(R.id.main_screen_layout);
        updateScreenMetrics();
        applyButtonTextSizes();
        // The manager is taken from the fragment host directly, and each transaction is built as a
        // BackStackRecord by hand.
        fragmentManager = mFragments.mHost.mFragmentManager;
        fragmentTransaction = new BackStackRecord(fragmentManager);
        // The dashboard is the starting screen, shown with the same steps as actionDashBoard.
        if (null == dashBoardFragment) {
            dashBoardFragment = new DashBoardFragment();
        }
        currentFragment = dashBoardFragment;
        fragmentTransaction.replace(dashBoardFragment, "DashBoard");
        fragmentTransaction.commit();
        currentScreen = "DashBoard";
        // Puts the shared USB controller into TransactionType.SET mode for this screen.
        USBController.getInstance(appContext).setMode(TransactionType.SET);
    }

    /**
     * Sets the title text and highlights the menu button whose label equals it. The text size and
     * vertical padding are 1/40 of the height in landscape or of the width in portrait, in pixels,
     * so a portrait width of 800 gives 20 px. All six buttons are reset first, so at most one is
     * highlighted and a title that matches none leaves every button plain.
     */
    public final void updateTitle(String title) {
        final TextView titleText = findViewById(R.id.title_label);
        titleText.setText(title);
        int textSize = 0;
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            textSize = screenHeight / 40;
        } else {
            textSize = screenWidth / 40;
        }
        titleText.setPadding(0, textSize, 0, textSize);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setBaseBtnBackground(findViewById(R.id.dash_board_btn));
        setBaseBtnBackground(findViewById(R.id.device_set_btn));
        setBaseBtnBackground(findViewById(R.id.pay_set_btn));
        setBaseBtnBackground(findViewById(R.id.connect_set_btn));
        setBaseBtnBackground(findViewById(R.id.verify_btn));
        setBaseBtnBackground(findViewById(R.id.app_info_btn));
        if ("설정정보".equals(title)) {
            setPressedBtnBackground(findViewById(R.id.dash_board_btn));
        }
        if ("장치설정".equals(title)) {
            setPressedBtnBackground(findViewById(R.id.device_set_btn));
        }
        if ("결제설정".equals(title)) {
            setPressedBtnBackground(findViewById(R.id.pay_set_btn));
        }
        if ("서버설정".equals(title)) {
            setPressedBtnBackground(findViewById(R.id.connect_set_btn));
        }
        if ("무결성검".equals(title)) {
            setPressedBtnBackground(findViewById(R.id.verify_btn));
        }
        if ("앱정보".equals(title)) {
            setPressedBtnBackground(findViewById(R.id.app_info_btn));
        }
    }

    /**
     * Reuses the dashboard fragment or creates it once, replaces the shown fragment under the tag
     * "DashBoard" and records it as current. The other five action methods follow the same steps
     * for their own fragment and tag, matching the branches of showFragment.
     */
    public void actionDashBoard(View view) {
        if (null == dashBoardFragment) {
            dashBoardFragment = new DashBoardFragment();
        }
        currentFragment = dashBoardFragment;
        // A new record is needed on each call, because committing the earlier one a second time
        // would throw.
        fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.replace(dashBoardFragment, "DashBoard");
        fragmentTransaction.commit();
        currentScreen = "DashBoard";
    }

    /**
     * The device page is set up the same way; connectDevice reads its deviceTypeText only while
     * this fragment is current.
     */
    public void actionDeviceSet(View view) {
        if (null == deviceSetFragment) {
            deviceSetFragment = new DeviceInfoFragment();
        }
        currentFragment = deviceSetFragment;
        fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.replace(deviceSetFragment, "DeviceSet");
        fragmentTransaction.commit();
        currentScreen = "DeviceSet";
    }

    /**
     * The same steps show the payment settings fragment under the tag "PaySet".
     */
    public void actionPaySet(View view) {
        if (null == paySetFragment) {
            paySetFragment = new PaymentSettingsFragment();
        }
        currentFragment = paySetFragment;
        fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.replace(paySetFragment, "PaySet");
        fragmentTransaction.commit();
        currentScreen = "PaySet";
    }

    /**
     * The same steps show the server settings fragment under the tag "ConnectSet".
     */
    public void actionConnectSet(View view) {
        if (null == connectSetFragment) {
            connectSetFragment = new ServerSettingsFragment();
        }
        currentFragment = connectSetFragment;
        fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.replace(connectSetFragment, "ConnectSet");
        fragmentTransaction.commit();
        currentScreen = "ConnectSet";
    }

    /**
     * The same steps show TransactionHistoryFragment under the tag "Verify".
     */
    public void actionVerify(View view) {
        if (null == verifyFragment) {
            verifyFragment = new TransactionHistoryFragment();
        }
        currentFragment = verifyFragment;
        fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.replace(verifyFragment, "Verify");
        fragmentTransaction.commit();
        currentScreen = "Verify";
    }

    /**
     * The same steps show the app info fragment under the tag "AppInfo".
     */
    public void actionAppInfo(View view) {
        if (null == appInfoFragment) {
            appInfoFragment = new AppInfoFragment();
        }
        currentFragment = appInfoFragment;
        fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.replace(appInfoFragment, "AppInfo");
        fragmentTransaction.commit();
        currentScreen = "AppInfo";
    }

    /**
     * Unselected style: base color, black italic text and 5 px top and bottom margins. The cast
     * requires the button to sit in a LinearLayout, since its LayoutParams must be
     * LinearLayout.LayoutParams.
     */
    public void setBaseBtnBackground(View view) {
        final Button btn = (Button) view;
        btn.setBackgroundResource(R.color.btn_base_style);
        btn.setTextColor(Color.BLACK);
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = 5;
        lp.bottomMargin = 5;
        view.setLayoutParams(lp);
        btn.setTypeface(btn.getTypeface(), Typeface.ITALIC);
    }

    /**
     * Selected style: pressed color, bold text and no vertical margins, so the selected button
     * stands out from the 5 px spacing of the others.
     */
    public void setPressedBtnBackground(View view) {
        final Button btn = (Button) view;
        btn.setBackgroundResource(R.color.btn_pressed_style);
        btn.setTextColor(Color.WHITE);
        // This color replaces the white set on the line before, so the resource color is the one
        // that shows.
        btn.setTextColor(getResources().getColor(R.color.text_color_bold));
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        view.setLayoutParams(lp);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
    }

    /**
     * Makes the reader's business the single active record. First the currently confirmed row is
     * retired with "N", "N" and COLUMN1 "Y", which is the mark loadBusinessInfo skips. Then the
     * row for the reader's business and POS numbers is updated, or inserted if none exists, and
     * marked confirmed. dongleInfo and terminalInfo must both be set before this is called.
     */
    public final void saveTerminalInfo() {
        final BizListStore bizStore = new BizListStore(getApplicationContext());
        bizStore.open();
        final Cursor cursor = bizStore.queryConfirmed();
        if (null != cursor) {
            if (0 < cursor.getCount()) {
                // Mark the previously confirmed business as no longer in use
                final long id = cursor.getLong(0);
                final ContentValues contentValues = new ContentValues();
                contentValues.put(bizStore.columnPosConfirm, "N");
                contentValues.put(bizStore.columnUsedCheck, "N");
                contentValues.put(bizStore.column1, "Y");
                final SQLiteDatabase db = bizStore.database;
                // Column 0 of the confirmed cursor is used as the row's _id.
                final String whereClause = "_id=" + id;
                db.update(bizStore.tableName, contentValues, whereClause, null);
            }
            cursor.close();
        }
        final SessionData session = terminalInfo;
        final CardResponse info = dongleInfo;
        // The business and POS numbers come from the reader info and are the key for finding an
        // existing row.
        final String bizNumber = info.extra;
        final String posNumber = info.productNumber;
        final Cursor cursor1 = bizStore.queryByBizAndPos(bizNumber, posNumber);
        final String tableName = bizStore.tableName;
        final String column5 = bizStore.column5;
        final String column4 = bizStore.column4;
        final String column3 = bizStore.column3;
        final String column2 = bizStore.column2;
        final String columnCol18 = bizStore.column1;
        final String columnNocvmAmount = bizStore.columnNocvmAmount;
        final String columnDestpk = bizStore.columnDestpk;
        final String columnKeyIndex = bizStore.columnKeyIndex;
        final String columnPosNumber = bizStore.columnPosNumber;
        final String columnBizCallNumber = bizStore.columnBizCallNumber;
        final String columnBizAddress = bizStore.columnBizAddress;
        final String columnOwnersName = bizStore.columnOwnersName;
        final String columnBizName = bizStore.columnBizName;
        final String columnBizNumber = bizStore.columnBizNumber;
        final String columnTerminalNumber = bizStore.columnTerminalNumber;
        final String columnUsedCheck = bizStore.columnUsedCheck;
        final String columnPosConfirm = bizStore.columnPosConfirm;
        long saveResult = 0L;
        // The update and insert branches put identical values, so a change to one set must be
        // repeated in the other.
        if ((null != cursor1) && (0 < cursor1.getCount())) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(columnPosConfirm, "Y");
            contentValues.put(columnUsedCheck, "Y");
            // Session fields land in the columns that loadBusinessInfo reads back, for example
            // approvalCode in the business-name column and pin in the key-index column.
            contentValues.put(columnTerminalNumber, (String) session.session.sessionKey);
            contentValues.put(columnBizNumber, bizNumber);
            contentValues.put(columnBizName, session.approvalCode);
            contentValues.put(columnOwnersName, session.terminalId);
            contentValues.put(columnBizAddress, session.receiptNo);
            contentValues.put(columnBizCallNumber, session.track);
            contentValues.put(columnPosNumber, posNumber);
            contentValues.put(columnKeyIndex, session.pin);
            contentValues.put(columnDestpk, session.slipNo);
            // authCode must parse as an int and is stored multiplied by 10000, so "5" becomes
            // "50000". A non-numeric code throws NumberFormatException before this row is written,
            // while the retire step above has already been applied.
            contentValues.put(columnNocvmAmount, Integer.toString(Integer.parseInt(session.authCode) * 10000));
            contentValues.put(columnCol18, "N");
            contentValues.put(column2, "");
            contentValues.put(column3, "");
            contentValues.put(column4, "");
            contentValues.put(column5, "");
            bizStore.database.update(tableName, contentValues, "_id=" + cursor1.getString(0), null);
            // saveResult takes the existing row's id, so only a failed insert, which returns -1,
            // can make it negative.
            saveResult = cursor1.getLong(0);
        } else {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(columnPosConfirm, "Y");
            contentValues.put(columnUsedCheck, "Y");
            contentValues.put(columnTerminalNumber, (String) session.session.sessionKey);
            contentValues.put(columnBizNumber, bizNumber);
            contentValues.put(columnBizName, session.approvalCode);
            contentValues.put(columnOwnersName, session.terminalId);
            contentValues.put(columnBizAddress, session.receiptNo);
            contentValues.put(columnBizCallNumber, session.track);
            contentValues.put(columnPosNumber, posNumber);
            contentValues.put(columnKeyIndex, session.pin);
            contentValues.put(columnDestpk, session.slipNo);
            contentValues.put(columnNocvmAmount, Integer.toString(Integer.parseInt(session.authCode) * 10000));
            contentValues.put(columnCol18, "N");
            contentValues.put(column2, "");
            contentValues.put(column3, "");
            contentValues.put(column4, "");
            contentValues.put(column5, "");
            saveResult = bizStore.database.insert(tableName, null, contentValues);
        }
        if (null != cursor1) {
            cursor1.close();
        }
        // On failure the handler gets 10003 and no terminal number is saved; on success the
        // reader's track3 becomes LAST_TERMINAL_NUM.
        if (0 > saveResult) {
            messageHandler.sendEmptyMessage(10003);
        } else {
            ContentHolder.getInstance(activityRef).savePreference("LAST_TERMINAL_NUM", dongleInfo.track3);
            showToast("사업장 저장이 되었습니다.", Toast.LENGTH_SHORT);
        }
        bizStore.close();
        if (null != terminalInfo) {
            terminalInfo.clear();
        }
        if (null != pendingPacket) {
            pendingPacket.release();
        }
        // A forced reload makes the cache reflect the newly confirmed row before task 5 is posted.
        loadBusinessInfo(true);
        runOnUiThread(new SetFragmentTask(this, 5));
    } // saveTerminalInfo

    /**
     * Starts or checks the reader connection. Only while the device page is current does its
     * deviceTypeText choose the link; every other screen uses USB. On USB this activity becomes
     * the controller's listener, then a controller that is not connected is started and a
     * connected one is asked for status. Bluetooth requests permissions with code 10001 and starts
     * discovery at once, and onRequestPermissionsResult restarts discovery when the permissions
     * are granted. "BLUETOOTH LE" does nothing.
     */
    public final void connectDevice() {
        if (currentFragment instanceof DeviceInfoFragment) {
            // deviceSetFragment is the current fragment in this branch, so it is non-null.
            final String deviceType = deviceSetFragment.deviceTypeText.getText().toString();
            if (USB_DEVICE.equals(deviceType)) {
                USBController.getInstance(appContext).setDongleListener(this);
                if (!USBController.getInstance(appContext).isConnected()) {
                    USBController.getInstance(appContext).startUsbDevice();
                } else {
                    USBController.getInstance(appContext).sendCommandGetDeviceStatus();
                }
            } else if (deviceType.equals(BLUETOOTH_DEVICE)) {
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 10001);
                BluetoothHelper.getInstance(appContext);
                BluetoothHelper.scanner.startDiscovery();
            } else if (deviceType.equals(BLUETOOTH_LE_DEVICE)) {
            }
        } else {
            USBController.getInstance(appContext).setDongleListener(this);
            if (!USBController.getInstance(appContext).isConnected()) {
                USBController.getInstance(appContext).startUsbDevice();
            } else {
                USBController.getInstance(appContext).sendCommandGetDeviceStatus();
            }
        }
    } // connectDevice

    @Override
    public final void onResume() {
        super.onResume();
        USBController.getInstance(appContext);
        // While the USB permission popup is open nothing below runs. Otherwise the order is:
        // connect, register with GlobalApplication, fill the cache if it is empty, then handle the
        // launch URI.
        if (USBController.isPermissionPopup) {
            return;
        }
        connectDevice();
        GlobalApplication.addActivity(this);
        loadBusinessInfo(false);
        // Passing null makes handleIntent fall back to the parent's or this activity's launch
        // intent, so the same URI is handled again on every resume.
        handleIntent(null);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is handled directly and is not stored with setIntent, so later resumes
        // still read the original launch intent.
        handleIntent(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fixed system UI flags are applied again each time the window regains focus.
        if (hasFocus) {
            // 강제 전체화면
            getWindow().getDecorView().setSystemUiVisibility(4870);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes back the value onCreate restored, so it survives repeated recreation.
        outState.putString(ACT_STATE_KEY, savedState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Clears and drops the business, reader, session and packet data, then detaches from the
        // shared controller and empties its receive buffer.
        super.onDestroy();
        if (null != cachedBusiness) {
            cachedBusiness.clear();
        }
        cachedBusiness = null;
        if (null != dongleInfo) {
            dongleInfo.clear();
        }
        dongleInfo = null;
        if (null != terminalInfo) {
            terminalInfo.clear();
        }
        terminalInfo = null;
        if (null != pendingPacket) {
            pendingPacket.release();
        }
        pendingPacket = null;
        // The controller outlives the screen; it stops calling this one back.
        if (USBController.mDongleListener == this) {
            USBController.getInstance(appContext).setDongleListener(null);
        }
        USBController.getInstance(appContext).receiveBufferClear();
        GlobalApplication.closeSetFragmentActivities();
        System.gc();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = true;
        for (int size = 0; size < grantResults.length; size++) {
            if (-1 == grantResults[size]) {
                permissionGranted = false;
            }
        }
        if (10001 == requestCode && permissionGranted) {
            BluetoothHelper.getInstance(appContext);
            BluetoothHelper.activity = this;
            BluetoothHelper.getInstance(appContext);
            final ModuleHolder service = BluetoothHelper.scanner;
            if (null != service) {
                ModuleHolder.discovering = false;
                service.stopDiscovery();
            }
            BluetoothHelper.getInstance(appContext);
            BluetoothHelper.getInstance(appContext);
            BluetoothHelper.scanner.startDiscovery();
        }
    }

    /**
     * Switches screens by name with the same steps as the action methods. An unknown name commits
     * nothing and leaves currentFragment as it was, but it still becomes currentScreen.
     */
    public final void showFragment(String screen) {
        fragmentTransaction = new BackStackRecord(fragmentManager);
        if ("DashBoard".equals(screen)) {
            if (null == dashBoardFragment) { dashBoardFragment = new DashBoardFragment(); }
            currentFragment = dashBoardFragment;
            fragmentTransaction.replace(dashBoardFragment, "DashBoard");
            fragmentTransaction.commit();
        } else if ("DeviceSet".equals(screen)) {
            if (null == deviceSetFragment) { deviceSetFragment = new DeviceInfoFragment(); }
            currentFragment = deviceSetFragment;
            fragmentTransaction.replace(deviceSetFragment, "DeviceSet");
            fragmentTransaction.commit();
        } else if ("PaySet".equals(screen)) {
            if (null == paySetFragment) { paySetFragment = new PaymentSettingsFragment(); }
            currentFragment = paySetFragment;
            fragmentTransaction.replace(paySetFragment, "PaySet");
            fragmentTransaction.commit();
        } else if ("ConnectSet".equals(screen)) {
            if (null == connectSetFragment) { connectSetFragment = new ServerSettingsFragment(); }
            currentFragment = connectSetFragment;
            fragmentTransaction.replace(connectSetFragment, "ConnectSet");
            fragmentTransaction.commit();
        } else if ("Verify".equals(screen)) {
            if (null == verifyFragment) { verifyFragment = new TransactionHistoryFragment(); }
            currentFragment = verifyFragment;
            fragmentTransaction.replace(verifyFragment, "Verify");
            fragmentTransaction.commit();
        } else if ("AppInfo".equals(screen)) {
            if (null == appInfoFragment) { appInfoFragment = new AppInfoFragment(); }
            currentFragment = appInfoFragment;
            fragmentTransaction.replace(appInfoFragment, "AppInfo");
            fragmentTransaction.commit();
        }
        currentScreen = screen;
    } // showFragment

    /* 토스트 메시지 출력. */
    public final void showToast(String message, int length) {
        // The toast is posted to the UI thread, so reader callbacks running on other threads can
        // call this.
        runOnUiThread(new ToastTask(this, message, length, 1));
    }

    @Override
    public final void onStateChanged(boolean verifyResult) {
        runOnUiThread(new SetFragmentTask(this, 1));
        showToast(
                verifyResult ? "무결성 검사에 성공 하였습니다." : "무결성 검사에 실패 하였습니다.",
                0
        );
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final Calendar today = Calendar.getInstance();
        final Date todayDate = new Date(today.getTimeInMillis());
        String todayDateStr = sdf.format(todayDate);
        ContentHolder.getInstance(appContext).savePreference("VERIFY_LAST_DATE", todayDateStr);
        ContentHolder.getInstance(appContext).savePreference("VERIFY_LAST_RESULT", verifyResult ? "SUCCESS" : "FAIL");
        runOnUiThread(new SetFragmentTask(this, 4));
    }

    @Override
    public final void onMessage(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public final void onDongleInfoReceived(CardResponse info) {
        // This success path is shared with onCardEvent: the retries reset, the info is stored and
        // task 2 is posted.
        retryCount = 0;
        dongleInfo = info;
        showToast("리더기 정보 받아오기 완료", Toast.LENGTH_SHORT);
        runOnUiThread(new SetFragmentTask(this, 2));
    }

    @Override
    public final void onDisconnected() {
        // Posts the same task 2 as a received reader info, but with dongleInfo now null.
        dongleInfo = null;
        retryCount = 0;
        showToast("리더기 플러그 끊김", Toast.LENGTH_SHORT);
        runOnUiThread(new SetFragmentTask(this, 2));
    }

    @Override
    public final void onConnected() {

    }

    @Override
    public final void onKeyExchangeComplete() {
        showToast("키교환 완료~!!", Toast.LENGTH_LONG);
    }

    @Override
    public final void onCancelled() {
        // Retry the device status request up to 10 times
        if (10 > retryCount) {
            // The count runs from 0 to 9 with one re-send each time. The eleventh cancel finds 10,
            // sends nothing and resets to 0, so the next cancel starts a new round of ten.
            retryCount++;
            USBController.getInstance(appContext).sendCommandGetDeviceStatus();
        } else {
            retryCount = 0;
        }
    }

    @Override
    public final void onError() {

    }

    @Override
    public final void onResult(CardErrorInfo cardErrorInfo) {
        // The controller's info is taken only when it has some; the retry count resets either way.
        if (null != USBController.getInstance(appContext).getDongleInfoItem()) {
            dongleInfo = USBController.getInstance(appContext).getDongleInfoItem();
            showToast("리더기 정보 받아오기 완료", Toast.LENGTH_SHORT);
            runOnUiThread(new SetFragmentTask(this, 2));
        }
        retryCount = 0;
    }

    // Builds the key download request from the reader's packet, sends it and injects the received key.
    @Override
    public final void onPacketReceived(byte[] packets) {
        // Packet layout: a two-character code at offset 15, a four-digit length at 17 and the body
        // from 21. A length that is negative or runs past the array ends the method, so with a
        // 121-byte array "0100" copies bytes 21 to 120 and "0101" returns. A non-digit length
        // throws NumberFormatException.
        final String acquireCode = HexTextUtils.readCStringRange(packets, 15, 2);
        final String packetSize = HexTextUtils.readCStringRange(packets, 17, 4);
        final int currentSize = Integer.parseInt(packetSize);
        if (0 > currentSize || packets.length - (17 + 4) < currentSize) {
            return;
        }
        final byte[] packet = new byte[currentSize];
        System.arraycopy(packets, 17 + 4, packet, 0, currentSize);

        final String packetBody = new String(packet);
        final SetFragmentActivity activity = activityRef;
        final CardResponse info = dongleInfo;
        final PaymentMessage requestPacket = new PaymentMessage();
        String deviceTable = "DU";
        String deviceVersion = "DN";
        String appNumber = "";

        // Each request gets a fresh random 20-character deviceCert value.
        String deviceCert = ByteUtils.randomString(20);

        final int msgLength = packetBody.length();
        // The body length is zero-padded to four digits, so 100 characters become "0100".
        String requestLength = String.format("%04d", msgLength);
        final StringBuilder requestBuilder = new StringBuilder("00");
        // The request is "00", then the formatted fields, then that length, then the body.
        FieldFormatter.append(requestBuilder, info.extra, "4320150526", acquireCode, deviceCert);
        final String request = requestBuilder.append(requestLength).append(packetBody).toString();

        requestPacket.message = request;
        final int requestSize = request.length();
        // The header message is kept in the `owner` field and sized to the whole request string.
        // Later code casts `owner` back to PaymentMessage.
        requestPacket.owner = new PaymentMessage(activity, null, deviceTable, deviceVersion, appNumber, info, requestSize, 0);
        // The raw reader packet is kept on the request as sessionKey.
        requestPacket.sessionKey = packets;
        pendingPacket = requestPacket;

        final PosTransport transport = PosTransport.getInstance(activityRef);
        final PaymentMessage sending = pendingPacket;
        final PaymentMessage sendingHeader = (PaymentMessage) sending.owner;
        // The header's request text plus the body string is sent; a null header would send an
        // empty string instead.
        final byte[] rawBytes = transport.sendRequest(
                null == sendingHeader ? "" : sendingHeader.buildRequest() + (String) sending.message
        );
        // With no response the method shows the network toast, releases the packet and returns.
        if (null == rawBytes) {
            showToast("키 다운로드. 서버접속 에러 발생\n네트워크를 확인 해 주세요.", Toast.LENGTH_SHORT);
            if (null != pendingPacket) {
                pendingPacket.release();
            }
            return;
        }
        final PaymentMessage response = pendingPacket;
        final PaymentMessage responseHeader = (PaymentMessage) response.owner;
        // Parsed fields go on the header. The 16 bytes at 1062 become the body's tag, which the
        // failure toast shows.
        responseHeader.parseResponse(rawBytes);
        response.tag = ByteUtils.decodeEucKr(rawBytes, 1062, 16);
        ByteUtils.decodeEucKr(rawBytes, 1078, 16);

        // Only the code "0000" reads a key. The length at 1096 must fit in the bytes after 1100,
        // so a 1200-byte response allows up to 100; a larger value releases the packet, wipes the
        // bytes and returns. The key text is Base64-decoded into trailer.
        if (((String) responseHeader.terminalCode).equals("0000")) {
            ByteUtils.decodeEucKr(rawBytes, 1094, 2);
            final int keyLength = Integer.valueOf(ByteUtils.decodeEucKr(rawBytes, 1096, 4)).intValue();
            if (0 > keyLength || rawBytes.length - 1100 < keyLength) {
                if (null != pendingPacket) {
                    pendingPacket.release();
                }
                ByteUtils.wipe(rawBytes);
                return;
            }
            response.trailer = Base64.decode(
                    ByteUtils.decodeEucKr(rawBytes, 1100, keyLength),
                    Base64.DEFAULT
            );
        }
        // From here the body's terminalCode holds the raw bytes, so the checks below read the code
        // from the header.
        response.terminalCode = rawBytes;

        // On success the terminal number from the controller's current reader info and the decoded
        // key are sent to the reader; any other code shows the code and the tag.
        if (((String) ((PaymentMessage) pendingPacket.owner).terminalCode).equals("0000")) {
            final String tid = USBController.getInstance(appContext).getDongleInfoItem().track3;
            USBController.getInstance(appContext).sendCommandInsertDongleKey(tid, (byte[]) pendingPacket.trailer);
            showToast("키교환에 성공하였습니다. 리더기에 키를 주입 합니다.", Toast.LENGTH_SHORT);
        } else {
            final StringBuilder messageBuilder = new StringBuilder("키다운로드실패. \n");
            messageBuilder
                    .append("CODE : ").append((String) ((PaymentMessage) pendingPacket.owner).terminalCode).append("\n")
                    .append("MSG : ").append((String) pendingPacket.tag);
            showToast(messageBuilder.toString(), Toast.LENGTH_SHORT);
        }
        // Both outcomes release the packet and wipe the response bytes.
        if (null != pendingPacket) {
            pendingPacket.release();
        }
        ByteUtils.wipe(rawBytes);
    }

    @Override
    public final void onResponseData(byte[] responseData) {

    }

    @Override
    public final void onSendData(byte[] sendData) {

    }

    @Override
    public final void onTrackData(byte[] trackData) {

    }

    @Override
    public final void onTimeout() {

    }

    // The reader info read over Bluetooth is the same record the USB reader reports. It makes the
    // link good, so the type and the reader's name are kept for the dashboard, the device page and
    // the auto-connect.
    @Override
    public final void onCardEvent(CardResponse response) {
        ContentHolder.getInstance(appContext).savePreference(DEVICE_TYPE_KEY, BLUETOOTH_DEVICE);
        // BluetoothHelper.dialog and its bluetoothDevice must already be set by the Bluetooth
        // connection.
        ContentHolder.getInstance(appContext).savePreference("BLUETOOTH_NAME", BluetoothHelper.dialog.bluetoothDevice.getName());
        onDongleInfoReceived(response);
    }

    @Override
    public final void onBytesReceived(byte[] data) {

    }

    @Override
    public final void onProgress(int processValue) {

    }

    @Override
    public final void onComplete() {
        retryCount = 0;
        // A completed connection immediately asks the reader for its status, searching the line speed.
        USBController.getInstance(appContext).findBaudrate();
        showToast("리더기 연결 완료", Toast.LENGTH_SHORT);
    }

}
