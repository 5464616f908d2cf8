/*
 * Turns Bluetooth system broadcasts into numbered Handler messages for a scanner, or, for any type
 * other than 0, forwards every broadcast to an AppCompat auto night mode manager. For type 0 it
 * keeps discovery running by restarting it when a round finishes, collects named devices into the
 * shared ModuleHolder.foundDevices list and reports bond changes. A device that reaches the bonded
 * state, is found already bonded, or has a name containing SR-E10B is reported with message 9 and
 * discovery is stopped. Many branches also clear ModuleHolder.discovering, the same flag
 * pairDevice clears.
 */
package com.pridalia.finkiosk.modules;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

//블루투스 리시버
//통신상태 수신하고, 수신한 페어링 상태 확인해서 페어링 처리
public final class BluetoothReceiver extends BroadcastReceiver {
    /**
     * With type 0, holder is a ModuleHolder whose holder field is the Handler for all messages.
     * Any other type casts holder to AppCompatDelegateImpl.AutoNightModeManager and calls onChange().
     */
    public final int type;
    public final Object holder;

    //블루투스, 기기 페어링 상태에 따라 처리
    public BluetoothReceiver(int type, Object holder) {
        this.type = type;
        this.holder = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // type is fixed at construction, so one receiver instance always takes the same branch.
        switch (type) {
            case 0://ModuleHolder
                // holder must be a ModuleHolder here; its third field is used as the Handler and,
                // in the bond branch, its second as the adapter.
                ModuleHolder scanner = (ModuleHolder) holder;
                Handler handler = (Handler) scanner.third;
                String action = intent.getAction();
                // EXTRA_DEVICE is read for every action; the discovery started and finished
                // broadcasts carry none, so device is null there and goes unused.
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Scan start ...........
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {// Scan finished..........
                    // A finished round starts the next one right away, so discovery runs in cycles
                    // until something stops it, while DISCOVERY_STARTED needs no handling.
                    ModuleHolder.discovering = false;
                    // The discovering flag is cleared before startDiscovery runs.
                    scanner.startDiscovery();
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Only devices with a non-null name containing "SR" (case-sensitive) are kept;
                    // e.g. "SR-E10B" qualifies, while "sr-10" and an unnamed device do not.
                    if (device != null && device.getName() != null) {
                        device.getName();

                        if (device.getName().contains("SR")) {
                            // contains uses BluetoothDevice equality, which compares addresses, so
                            // a device found again is not added twice, but message 0 is still sent
                            // for it.
                            if (!ModuleHolder.foundDevices.contains(device)) {
                                ModuleHolder.foundDevices.add(device);
                            }

                            Message msg = new Message();
                            msg.what = 0;
                            // obj is the shared list object itself, not a snapshot, so the handler
                            // sees later additions when it reads it.
                            msg.obj = ModuleHolder.foundDevices;
                            handler.sendMessage(msg);

                        }
                    }
                } // 페어링 상태 변하면 처리
                else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // BOND_NONE means pairing failed or the bond was removed; message 5 with the
                    // name (obj null when unnamed) is sent at the end, after any message 9 or 13
                    // that this branch sends.
                    if (BluetoothDevice.BOND_NONE == device.getBondState()) {
                        Message msg = new Message();
                        msg.what = 5;
                        if (device.getName() != null) {
                            msg.obj = device.getName();
                            String name = device.getName();// 기기이름
                            BluetoothAdapter adapter = (BluetoothAdapter) scanner.second;

                            boolean notFound = true;
                            BluetoothDevice target = null;
                            //페어링된 대상에 없으면 스캔된 리스트에서 다시 검색
                            for (BluetoothDevice pairedDevice : adapter.getBondedDevices()) {
                                if (name.equals(pairedDevice.getName())) {
                                    notFound = false;
                                    target = pairedDevice;
                                }
                            }

                            //페어링 된 대상에서 안찾아지면 자체 대상 리스트에서 스캔 기기 탐색
                            if (notFound) {
                                // Same name match over the scanned devices; the last matching
                                // entry becomes the target.
                                for (Object item : ModuleHolder.foundDevices) {
                                    BluetoothDevice discovered = (BluetoothDevice) item;
                                    if (name.equals(discovered.getName())) {
                                        target = discovered;
                                    }
                                }

                                ModuleHolder.foundDevices.size();

                                //스캔된 리스트에서 대상 찾음
                                if (target != null) {
                                    // As in pairDevice, a name containing SR-E10B skips bonding
                                    // and is reported ready with message 9.
                                    if (target.getName().contains("SR-E10B")) {
                                        ModuleHolder.discovering = false;
                                        Message msgPaired = new Message();
                                        msgPaired.what = 9;
                                        msgPaired.obj = target;
                                        handler.sendMessage(msgPaired);
                                        scanner.stopDiscovery();
                                    } else if (BluetoothDevice.BOND_BONDING != target.getBondState()
                                            // A declined or failed pairing is not asked again.
                                            && BluetoothDevice.BOND_BONDING != intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)) {// 대상 기기와 페어링 한다. 블루투스 기기목록에 저장된다.
                                        target.createBond();
                                    }
                                }
                                //페어링 대상 아님
                                else {
                                    // A name found in neither list clears the flag and sends
                                    // message 13 with a text explanation as obj.
                                    ModuleHolder.discovering = false;
                                    Message msgDrop = new Message();
                                    msgDrop.what = 13;
                                    msgDrop.obj = "스캔된 리스트에 없는 이름 입니다.";
                                    handler.sendMessage(msgDrop);
                                }
                            }
                            //페어링된 대상에서 연결 처리
                            else {
                                // A device bonded under the same name is reported with message 9
                                // using the bonded instance, not the broadcast one.
                                ModuleHolder.discovering = false;
                                Message msgPaired = new Message();
                                msgPaired.what = 9;
                                msgPaired.obj = target;
                                handler.sendMessage(msgPaired);
                                scanner.stopDiscovery();
                            }

                            device.getName();

                        }
                        handler.sendMessage(msg);
                    } else if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
                        Message msg = new Message();
                        msg.what = 6;
                        if (device.getName() != null) {
                            msg.obj = device.getName();
                            device.getName();
                        }
                        handler.sendMessage(msg);
                        scanner.stopDiscovery();
                    } else if (BluetoothDevice.BOND_BONDED == device.getBondState()) {// 페어링 됨
                        // Bonding succeeded: the device is reported with message 9 and discovery
                        // stops, matching the already-bonded path in pairDevice.
                        ModuleHolder.discovering = false;
                        Message msg = new Message();
                        msg.what = 9;
                        msg.obj = device;
                        handler.sendMessage(msg);
                        scanner.stopDiscovery();
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {//연결시도

                    // A pairing request only sends an empty message 3; the request itself is not
                    // confirmed here.
                    handler.sendEmptyMessage(3);
                    ModuleHolder.discovering = false;
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // ACL events only clear the discovering flag, except a completed disconnect,
                    // which also sends empty message 15.
                    ModuleHolder.discovering = false;

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    ModuleHolder.discovering = false;
                    handler.sendEmptyMessage(15);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    ModuleHolder.discovering = false;
                }
                break;
            // Any type other than 0 ignores both context and intent.
            default:
                ((androidx.appcompat.app.AppCompatDelegateImpl.AutoNightModeManager) holder).onChange();
                break;
        }
    }
}
