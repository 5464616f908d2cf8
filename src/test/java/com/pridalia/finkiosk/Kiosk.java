package com.pridalia.finkiosk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.pridalia.finkiosk.modules.BluetoothHelper;
import com.pridalia.finkiosk.modules.BluetoothSession;
import com.pridalia.finkiosk.modules.ModuleHolder;
import com.pridalia.finkiosk.modules.PosTransport;
import com.pridalia.finkiosk.modules.USBController;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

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
            USBController.stopReadLoop(USBController.instance);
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

    /** Waits until a toast with this text has been shown. */
    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }
}
