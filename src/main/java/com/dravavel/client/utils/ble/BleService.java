/*
 * Keeps one BLE GATT connection to the washing machine for bound clients and reports progress as
 * broadcasts. connect drops any earlier connection and opens a new one. The callback discovers
 * services and takes the FFE1 characteristic of service FFE0 for both writing and notifications.
 * It enables notifications through the CCC descriptor and then broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED, after which sendData can be used. Notifications are rebroadcast
 * as ACTION_DATA_AVAILABLE with the raw bytes in EXTRA_DATA. release clears the shared GATT and
 * write characteristic, and it runs on connect and on destroy.
 */
package com.dravavel.client.utils.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * 洗车机蓝牙 LE 连接服务（绑定并启动）：连接、发现服务、开启通知、写指令，状态与数据以广播告知。
 */
public class BleService extends Service {

    private static final String TAG = "BleService";

    /** The machine's serial BLE module: one service, one characteristic both written and notifying. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    /** Client Characteristic Configuration descriptor, written to switch notifications on. */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Receivers must register for these exact action strings; EXTRA_DATA holds the notified byte
     * array.
     */
    public static final String ACTION_GATT_CONNECTED = "com.yl.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.yl.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.yl.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.yl.ble.ACTION_DATA_AVAILABLE";
    public static final String ACTION_CONNECTING_FAIL = "com.yl.ble.ACTION_CONNECTING_FAIL";
    public static final String EXTRA_DATA = "com.yl.ble.EXTRA_DATA";

    /**
     * Returned from every bind, so clients reach this instance directly through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothGatt mBluetoothGatt;
    /**
     * Non-null only after discovery found the expected characteristic; sendData refuses to write
     * while it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Opens a GATT connection to the device at address; services are discovered once it connects.
     */
    public void connect(BluetoothAdapter adapter, String address) {
        // Closing first keeps an earlier connection from running alongside the new one.
        release();
        try {
            if (adapter != null && address != null) {
                // With autoConnect false, the connection is attempted directly now rather than
                // waiting in the background for the device.
                mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "connect " + address, e);
            mBluetoothGatt = null;
        }
        // A null adapter or address also leaves mBluetoothGatt null, so that case reports failure
        // too.
        if (mBluetoothGatt == null) {
            broadcast(ACTION_CONNECTING_FAIL);
        }
    }

    /** Writes data to the machine's write characteristic; false when not ready or refused. */
    public boolean sendData(byte[] data) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.w(TAG, "sendData: not connected");
            return false;
        }
        mWriteCharacteristic.setValue(data);
        // Returns false when the stack refuses the write, for example while another GATT operation
        // is still pending.
        return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only disconnects: the GATT object stays open, the callback reports the disconnect,
            // and release is still needed to close it.
            mBluetoothGatt.disconnect();
        }
    }

    /** Closes the GATT client. */
    public void release() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mWriteCharacteristic = null;
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastData(byte[] value) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, value);
        sendBroadcast(intent);
    }

    // The callbacks use their gatt argument: the connection may report before connectGatt returns.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Storing gatt here covers a callback that runs before connectGatt's return value
                // has been assigned.
                mBluetoothGatt = gatt;
                broadcast(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping the characteristic makes sendData return false until services are
                // discovered again.
                mWriteCharacteristic = null;
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery returns without any broadcast, so the app hears neither success
            // nor failure.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Both lookups use the same UUID, so notify and mWriteCharacteristic refer to the one
            // characteristic.
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            mWriteCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
            if (notify == null || mWriteCharacteristic == null) {
                // Not the machine: it lacks the service.
                broadcast(ACTION_CONNECTING_FAIL);
                return;
            }
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
            boolean writing = false;
            if (ccc != null) {
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                writing = gatt.writeDescriptor(ccc);
            }
            // GATT runs one operation at a time: with a CCC write under way, the app is told in
            // onDescriptorWrite, so its first sendData does not collide with it.
            if (!writing) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCC_UUID.equals(descriptor.getUuid())) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Rebroadcast as-is; receivers must parse the machine's bytes themselves.
            broadcastData(characteristic.getValue());
        }

        // Android 13+ hands the value here instead of on the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcastData(value);
        }
    };
}
