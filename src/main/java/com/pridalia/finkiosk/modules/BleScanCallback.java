/*
 * Declares a BLE ScanCallback whose constructor accepts a ModuleHolder but keeps nothing from it.
 */
package com.pridalia.finkiosk.modules;

import android.bluetooth.le.ScanCallback;

public final class BleScanCallback extends ScanCallback {
    public BleScanCallback(ModuleHolder scanner) {

    }
}
