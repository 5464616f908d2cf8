package com.pridalia.finkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.BluetoothSession;
import com.pridalia.finkiosk.modules.ModuleHolder;
import com.pridalia.finkiosk.modules.PosTransport;
import com.pridalia.finkiosk.modules.USBController;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import app.storage.BizListStore;
import app.utils.ContentHolder;
import connector.BluetoothConnector;
import standin.CardReader;
import standin.PaymentHost;
import transaction.AppLog;

/** Test rule: fresh app statics, the payment host stand-in, and helpers to wait for the app. */
public class Kiosk extends ExternalResource {
    public final Context context = RuntimeEnvironment.getApplication();
    public final CardReader reader = new CardReader();
    public PaymentHost host;
    public ActivityController<SetFragmentActivity> screen;

    @Override
    protected void before() throws Throwable {
        clearStatics(USBController.class, PosTransport.class, ContentHolder.class, BluetoothHelper.class,
                BluetoothSession.class, ModuleHolder.class, BluetoothConnector.class, CardReader.class);
        AppLog.writeEnable = true;
        host = new PaymentHost();
    }

    @Override
    protected void after() {
        if (USBController.instance != null) {
            USBController.instance.stopReadingThread();
        }
        CardReader.usb = null;
        try {
            host.close();
        } catch (Exception e) {
            // closed already
        }
    }

    static void clearStatics(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    if (kind == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (kind == int.class) {
                        field.setInt(null, 0);
                    } else if (!kind.isPrimitive()) {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** The settings screen, started as the launcher starts it, with the server setting pointed at the host stand-in. */
    public SetFragmentActivity settings() {
        screen = Robolectric.buildActivity(SetFragmentActivity.class).setup();
        host.pointAt(context);
        return screen.get();
    }

    /** The settings screen with the reader plugged in on USB and its info received. */
    public SetFragmentActivity connected() {
        reader.plugIn(context, true);
        SetFragmentActivity activity = settings();
        waitForToast("리더기 정보 받아오기 완료");
        ShadowToast.reset();
        return activity;
    }

    /** The payment screen started from a fpispfdk://pay URI, with a merchant stored and the reader plugged in. */
    public PayActivity pay(String query) {
        reader.plugIn(context, true);
        storeBusiness("1234567890", "P000000001", "74567890", "N");
        host.pointAt(context);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fpispfdk://pay?" + query));
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /** Waits for the payment screen to open the caller's URL and returns it. */
    public static Uri callback(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor("callback", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0].getData();
    }

    /** Stores a BIZ_LIST row as saveTerminalInfo does, COLUMN1 "N" for the confirmed business. */
    public void storeBusiness(String business, String product, String terminal, String column1) {
        BizListStore store = new BizListStore(context);
        store.open();
        ContentValues values = new ContentValues();
        values.put(store.columnPosConfirm, "Y");
        values.put(store.columnUsedCheck, "Y");
        values.put(store.columnTerminalNumber, terminal);
        values.put(store.columnBizNumber, business);
        values.put(store.columnBizName, "상점" + business.substring(6));
        values.put(store.columnOwnersName, "대표자");
        values.put(store.columnBizAddress, "서울시");
        values.put(store.columnBizCallNumber, "0212345678");
        values.put(store.columnPosNumber, product);
        values.put(store.columnKeyIndex, "01");
        values.put(store.columnDestpk, "0");
        values.put(store.columnNocvmAmount, "50000");
        values.put(store.column1, column1);
        store.database.insert(store.tableName, null, values);
        store.close();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Runs the main looper until the condition holds, letting the app's threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the given time pass on the app's clock, giving its threads a moment after each step. */
    public static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a toast with this text has been shown. */
    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }
}
