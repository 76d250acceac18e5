/*
 * Bound Android service that passes Bluetooth LE GATT events to the app as broadcasts. Connection
 * changes and successful service discovery become intents that carry only an action.
 * Characteristic reads for one UUID and all change notifications become data intents; their value
 * goes through DecryptUtil and is sent as a string extra. The connected flag is written by the
 * GATT callback, unbind and destroy, and read by a thread started in onCreate that runs until
 * onDestroy sets destroyed.
 */
package com.norrano.skin.ui.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mlz.decode.DecryptUtil;

public class BluetoothService extends Service {
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Set on GATT connect and disconnect, cleared on unbind and destroy.
     */
    public boolean connected = false;
    public boolean scanning = false;
    /**
     * volatile so that the loop thread started in onCreate sees the write from onDestroy and
     * leaves its loop.
     */
    public volatile boolean destroyed = false;
    /**
     * Returned from onBind; LocalBinder adds no methods of its own.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * 蓝牙扫描回调接口
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            try {
                if (device == null) return;
                // Only devices named exactly "MyService" go further; a null device or any other
                // name returns at once.
                if (!"MyService".equals(device.getName())) return;
                if (scanning) {
                    // always fails; the exception is caught below
                    throw new NullPointerException();
                } else {
                    if (device.getAddress() != null) {
                        // always fails; the exception is caught below
                        throw new NullPointerException();
                    }
                    connected = false;
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    };
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {


        /**
         * 连接状态改变时的回调方法
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting, send nothing and leave connected as it was.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                broadcastAction(BluetoothService.this, "com.mlzfg.bluetooth.le.ACTION_GATT_CONNECTED");
                setConnected(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                broadcastAction(BluetoothService.this, "com.mlzfg.bluetooth.le.ACTION_GATT_DISCONNECTED");
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so receivers only hear of successful ones.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            broadcastAction(BluetoothService.this, "com.mlzfg.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads are passed on only for this one UUID, while onCharacteristicChanged passes
                // on notifications from any characteristic under the same action.
                if ("00001601-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString()))
                    broadcastData(
                            BluetoothService.this,
                            "com.mlzfg.bluetooth.le.ACTION_DATA_AVAILABLE",
                            characteristic
                    );
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(
                    BluetoothService.this,
                    "com.mlzfg.bluetooth.le.ACTION_DATA_AVAILABLE",
                    characteristic
            );
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    };

    public static void broadcastAction(final BluetoothService ctx, final String action) {
        Intent intent = new Intent(action);
        // The intent carries no extras, so receivers can only match on the action string.
        ctx.getApplication().sendBroadcast(intent);
    }


    public static void broadcastData(final BluetoothService context, final String action, final BluetoothGattCharacteristic characteristic) {

        Intent intent = new Intent(action);

        // A failure while reading or decrypting the value is printed and nothing is broadcast for
        // that event.
        try {
            final byte[] data = characteristic.getValue();
            DecryptUtil util = new DecryptUtil();


            String result = String.valueOf(util.decrypt(data));
            intent.putExtra("com.mlzfg.bluetooth.le.EXTRA_DATA", result);

            context.getApplicationContext().sendBroadcast(intent);

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void setConnected(boolean conn) {
        this.connected = conn;
    }

    public class LocalBinder extends Binder {


    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The base onUnbind returns false, so onRebind is not requested on a later bind.
        setConnected(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This thread ends when onDestroy sets destroyed. It sleeps 500 ms per pass only while
        // connected is true.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (!destroyed) {
                    if (connected) {

                        try {
                            if (notifyCharacteristic == null) {
                                notifyCharacteristic = null;
                            }
                            BluetoothGattCharacteristic characteristic = notifyCharacteristic;
                            // The sleep is inside the try, so an interrupt is printed and the loop
                            // goes on.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The thread sees this on its next pass, which can be up to 500 ms later if it is sleeping
        // while connected.
        destroyed = true;
        setConnected(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
