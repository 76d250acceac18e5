/*
 * Finds a BLE device whose name contains a filter string, connects to it over GATT and passes
 * characteristic values to a Handler as Messages. startScan registers a broadcast receiver, starts
 * an LE scan and classic discovery, and arms a 5000 ms timeout that restarts the scan. Each
 * name-matched scan result is added to foundDevices and triggers connectTask, which opens the GATT
 * connection. gattCallback then discovers services and stops scanning, and on disconnect it clears
 * the device list and scans again, so scanning and connecting repeat until release. The flags
 * connected and scanning, the gatt and foundDevices are shared between these callbacks and the
 * Handler tasks.
 */
package app.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleScanner {

    /**
     * Fetched from BluetoothManager in startScan when null. release sets it to null, so
     * leScanCallback drops later results and the next startScan fetches it again.
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Receives every outgoing Message: what=1 after services are discovered, what=2 on disconnect
     * and what=3 with data. It also runs pollTask, scanTimeoutTask and connectTask.
     */
    public Handler handler;
    /**
     * Stops startScan from starting twice and stops stopScan from unregistering a receiver that
     * was never registered.
     */
    public boolean scanning = false;
    public Context context;
    public String deviceNameFilter ;
    public String characteristicUuid;
    public String serviceUuid;
    public BluetoothGatt gatt;
    /**
     * startScan and connectTask return early while this is true. Only gattCallback changes it.
     */
    public boolean connected = false;
    /**
     * Name-matched devices from the LE scan, one entry per address because BluetoothDevice
     * equality compares addresses. It is cleared at each scan start, after service discovery and
     * on disconnect.
     */
    public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    // 记录连接尝试的时间 如果小于5秒则等待连接
    public Map<String, Long> lastConnectAttempt = new HashMap<>();

    public static String TAG = "f.f.a.i.h";

    /**
     * startScan registers this for the found, bond-state, scan-mode and adapter-state actions, and
     * stopScan unregisters it.
     */
    public BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();
            Set<String> keys = b.keySet();
            Object[] lstKey = keys.toArray();


            for(int index = 0; index < lstKey.length; index++) {
               String keyName = lstKey[index].toString();
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {


                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:

                        break;
                    case BluetoothDevice.BOND_NONE:
                        break;
                    default:
                        break;
                }


            }
        }
    };

    /**
     * Delay between passes of pollTask. At 0 the task reposts itself immediately after every pass.
     */
    public int pollIntervalMs = 0;
    /**
     * Reads each characteristic that matchesCharacteristic accepts in the first service whose UUID
     * equals serviceUuid, then reposts itself unconditionally. It keeps running until release
     * removes it, and each result arrives through onCharacteristicRead.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (connected && characteristicUuid != null ) {
                if (connected && gatt != null) {
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        // UUID.fromString throws on a null or malformed serviceUuid, so
                        // serviceUuid must be set before this runs while connected with
                        // characteristicUuid set.
                        if (gattService.getUuid().equals(UUID.fromString(serviceUuid))) {
                            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                                if (matchesCharacteristic(gattCharacteristic)) {
                                    gatt.readCharacteristic(gattCharacteristic);
                                }
                            }
                            break;
                        }
                    }
                }
            }
            handler.postDelayed(pollTask, pollIntervalMs);
        }
    };



    /**
     * Stops any scan, removes pending runs of all three Handler tasks and closes the GATT
     * connection. Because gatt becomes null, pollTask skips its reads afterwards.
     */
    public void release() {
        if(scanning) {
            stopScan();
        }
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(connectTask);
        if(gatt != null) {
            gatt.close();
            gatt = null;
        }
        if(bluetoothAdapter != null) {
            bluetoothAdapter = null;
        }
    }

    /**
     * Returns true only when characteristicUuid is set and parses to the given characteristic's
     * UUID. A malformed characteristicUuid makes UUID.fromString throw IllegalArgumentException.
     */
    public final boolean matchesCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        if (characteristicUuid == null) {
            return false;
        }
        if(UUID.fromString(characteristicUuid).equals(gattCharacteristic.getUuid())) {
            return true;
        }
        return false;
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status,newState);
            // connected is cleared before startScan, because startScan returns at once while
            // connected is true. The cleared list means stale devices are not retried.
            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
                connected = false;
                foundDevices.clear();
                startScan();
            } else {
                // Any state other than disconnected counts as connected and starts service
                // discovery on the gatt that connected.
                gatt.discoverServices();
                connected = true;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery stops the scan and reports what=1. After a failed
            // discovery the scan and its timeout keep running.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                stopScan();
                List<BluetoothGattService> services = gatt.getServices();
                if (services != null) {
                    serviceLoop:
                    for (BluetoothGattService gattService : services) {
                        for (BluetoothGattCharacteristic gattChar : gattService.getCharacteristics()) {
                            int access = gattChar.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                            if (access > 0) {
                                if(bluetoothAdapter != null && BleScanner.this.gatt != null) {
                                    matchesCharacteristic(gattChar);
                                } else {
                                    break serviceLoop;
                                }

                            }
                        }
                    }
                }
                Message message = handler.obtainMessage();
                message.what = 1;
                handler.sendMessage(message);
                // Leaves connectTask nothing to try while this connection holds.
                foundDevices.clear();
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead (gatt, characteristic, status);
            // Failed reads send no message, so a failed poll read is silent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchCharacteristic(BleScanner.this, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged (gatt, characteristic);
            // Notifications are forwarded without a status check.
            dispatchCharacteristic(BleScanner.this, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            String uuid = descriptor.getUuid().toString();
        }
    };

    /**
     * For the characteristic that matches characteristicUuid only, it sends its bytes under "data"
     * and its property bitmask under "properties" in a what=3 Message to the scanner's handler. It
     * is static, so it gets the scanner as an argument.
     */
    public static void dispatchCharacteristic(BleScanner scanner, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if(value != null && value.length > 0){
            StringBuilder stringBuilder = new StringBuilder(value.length);
            for(byte byteChar : value){
                stringBuilder.append(String.format("%02X ", byteChar));
            } // 将16进制数值转为ASCII码

            String msg = new String(value);
            System.out.println();

        } else {
        }


        if(scanner.matchesCharacteristic(characteristic)) {

            int properties = characteristic.getProperties();
            int count = characteristic.getValue().length;

            Message message = scanner.handler.obtainMessage();
            message.what = 3;
            Bundle data = new Bundle();
            data.putByteArray("data", characteristic.getValue());
            data.putInt("properties", characteristic.getProperties());
            message.setData(data);
            scanner.handler.sendMessage(message);
        }
    }

    public BluetoothManager bluetoothManager;
    /**
     * Only stores its arguments, and no Bluetooth work happens until startScan. deviceNameFilter
     * must not be null, because onLeScan passes it to String.contains, which throws on null.
     */
    public BleScanner(Context context, Handler handler, String deviceNameFilter) {
        this.handler = handler;
        this.context = context;
        this.deviceNameFilter = deviceNameFilter;
    }
    @SuppressLint("MissingPermission")
    public void startScan() {
        if (connected) {
            return;
        }
        if(scanning) {
            return;
        }
        IntentFilter filter = new IntentFilter();

        // 用BroadcastReceiver来取得搜索结果
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bondReceiver, filter);

        // Drops a connectTask queued by an earlier scan before the new scan begins.
        handler.removeCallbacks(connectTask);

        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "当前手机不支持BLE蓝牙", Toast.LENGTH_SHORT).show();
            // not scanning, so stopScan would not unregister it
            context.unregisterReceiver(bondReceiver);
            return;
        }

        // Set before the scan calls so that stopScan knows the receiver is registered and will
        // unregister it.
        scanning = true;

        if(bluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if(!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        foundDevices.clear();
        // LE results arrive in leScanCallback, and classic discovery results reach bondReceiver as
        // ACTION_FOUND.
        bluetoothAdapter.startLeScan(leScanCallback);
        bluetoothAdapter.startDiscovery(); // 此处开始扫描 用BroadcastReceiver来取得搜索结果

        if(foundDevices.size() == 0 && !connected) {
            // Only stopScan cancels this timeout. If it fires, scanTimeoutTask restarts the scan.
            handler.postDelayed(scanTimeoutTask, 5000);
        }
    }

    public Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // the scan that found nothing ends, and a new one starts
            stopScan();
            // stopScan must run first. Without it, the scanning guard would make startScan return
            // and the receiver would be registered twice.
            startScan();
        }
    };

    /**
     * Posts connectTask for every matching result, repeats included. connectTask's per-address
     * 5000 ms limit keeps repeated results from reconnecting.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if(bluetoothAdapter == null) {
                return;
            }
            BluetoothDevice device_connectable = bluetoothAdapter.getRemoteDevice(device.getAddress());

            String label = device_connectable.getName();

            // A device with no name cannot match the filter, so it is skipped.
            if(label == null) {
                return;
            }

            if(!label.contains(deviceNameFilter)) {
                return;
            }

            if(!foundDevices.contains(device_connectable)) {
                foundDevices.add(device_connectable);
            }

            handler.post(connectTask);
        }
    };

    /**
     * Each found device is tried at most once per 5000 ms per address. An attempt at t=0 allows
     * the next one only after t=5000. Every attempt closes the gatt before it, so only the last
     * connection is held.
     */
    public Runnable connectTask = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {

            if(connected) {
                return;
            }

            if(foundDevices.size() > 0) {
                for (BluetoothDevice device_connectable : foundDevices) {
                    // Stops as soon as a connection is reported, so no further devices are tried.
                    if(connected) {
                        return;
                    }

                    // An address with no entry has never been tried and is attempted at once.
                    if(!lastConnectAttempt.containsKey(device_connectable.getAddress()) || System.currentTimeMillis() - lastConnectAttempt.get(device_connectable.getAddress()) > 5000) {
                        String name = device_connectable.getName();
                        if (gatt != null) {
                            gatt.close();
                        }
                        // With autoConnect true the connection completes whenever the device
                        // becomes available. Its events go to gattCallback.
                        gatt = device_connectable.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        lastConnectAttempt.put(device_connectable.getAddress(), System.currentTimeMillis());
                    }

                }
            }

        }
    };

    /**
     * Does nothing when not scanning. Otherwise it unregisters the receiver that startScan
     * registered, so each unregister pairs with one registration.
     */
    @SuppressLint("MissingPermission")
    public void stopScan() {
        if(!scanning) {
            return;
        }
        context.unregisterReceiver(bondReceiver);

        scanning = false;

        // Cancels the pending timeout so that it cannot restart the scan.
        handler.removeCallbacks(scanTimeoutTask);
        // After release the adapter is null, and the stop calls are skipped.
        if(bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            bluetoothAdapter.cancelDiscovery();
        }

    }


}
