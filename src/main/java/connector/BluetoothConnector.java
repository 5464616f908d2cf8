/*
 * Keeps the process's Bluetooth context, adapter and reader service in static fields, so every
 * caller sees the same link.
 */
package connector;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import service.BluetoothService;

/**
 * The one live Bluetooth reader link of the process, kept in static slots.
 */
public final class BluetoothConnector {
    public static Context context;
    public static BluetoothAdapter adapter;
    public static BluetoothService service;

    /**
     * Constructing an instance only replaces the shared context; the object itself holds nothing.
     */
    public BluetoothConnector(Context context) {
        BluetoothConnector.context = context;
    }

    /** Takes the adapter the next connection goes through. */
    public static void prepare() {
        // getDefaultAdapter returns null on a device without Bluetooth, so adapter may be null
        // afterwards.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Closes the link and drops the service, so the next connection starts a new one. */
    public static void reset() {
        if (service != null) {
            service.stop();
        }
        service = null;
    }
}
