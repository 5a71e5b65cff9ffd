/*
 * Keeps one GATT connection to a BLE device as a bound service and reports its progress to the
 * rest of the app through local broadcasts. A client binds, calls initialize to get the adapter,
 * then calls connect with an address. The GATT callback broadcasts the connection, starts service
 * discovery and broadcasts when discovery succeeds. After that, enableTXNotification subscribes to
 * the control point characteristic and writeRXCharacteristic writes bytes to that same
 * characteristic; both broadcast DEVICE_DOES_NOT_SUPPORT when the service or characteristic is
 * absent. pBluetoothGatt and pDeviceAddress are the shared connection state, and close clears
 * both.
 */
package com.calraren.dellwm527dfu;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private final static String TAG = "DEV_DEBUG";

    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it asks the peripheral to send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service and characteristic that enableTXNotification and writeRXCharacteristic look up; one
     * characteristic is used both for notifications and for writes.
     */
    public static final UUID DELL_MOUSE_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID DELL_MOUSE_SERVICE_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    /**
     * Standard Firmware Revision String characteristic from the Device Information profile.
     */
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");


    private BluetoothManager pBluetoothManager;
    private BluetoothAdapter pBluetoothAdapter;
    private BluetoothGatt pBluetoothGatt;

    private String pDeviceAddress;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * These actions go out only through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.calraren.hst_liteondellmousedfu.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.calraren.hst_liteondellmousedfu.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.calraren.hst_liteondellmousedfu.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String DEVICE_DOES_NOT_SUPPORT =
            "com.calraren.hst_liteondellmousedfu.DEVICE_DOES_NOT_SUPPORT";
    public final static String ACTION_GATT_SERVICES_DISCOVERED_FINAL =
            "com.calraren.hst_liteondellmousedfu.ACTION_GATT_SERVICES_DISCOVERED_FINAL";

    /**
     * Set to connecting by connect and then updated by the GATT callback when the link comes up or
     * drops.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Android runs these callbacks off the main thread, so results reach listeners as broadcasts
     * rather than as direct calls.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts again on every new connection, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so a listener that waits for discovery gets no
            // event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.d(TAG, "=> BluetoothGattCallback : GATT_FAIL");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "=> BluetoothGattCallback : GATT_SUCCESS");
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "=== BluetoothLeService ===> BluetoothGattCallback - onCharacteristicChanged");
        }

    };

    /**
     * The intent carries only the action, with no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (DELL_MOUSE_SERVICE_CONTROL_POINT_UUID.equals(characteristic.getUuid())) {

        } else {

        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the service instance itself, so a client bound in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    /**
     * Releases the GATT connection when the last client unbinds, so the link does not outlive its
     * users.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, because connect returns false while the adapter is null. The
     * manager is cached, but the adapter is fetched again on each call.
     */
    public boolean initialize() {

        if (pBluetoothManager == null) {
            pBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (pBluetoothManager == null) {
                return false;
            }
        }
        pBluetoothAdapter = pBluetoothManager.getAdapter();
        if (pBluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * True only means an attempt has started. The link itself is reported later as
     * ACTION_GATT_CONNECTED.
     */
    public boolean connect(final String address) {
        if (pBluetoothAdapter == null || address == null ) { return false; }

        // Connecting again to the last address while a GATT object still exists, for example after
        // disconnect, reuses that object instead of opening a new one.
        if (pDeviceAddress != null && address.equals(pDeviceAddress) && pBluetoothGatt != null) {
            if (pBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = pBluetoothAdapter.getRemoteDevice(address);

        Log.d(TAG, "=========================> Connect <=========================");
        Log.d(TAG, "=> Connect device Name : "+ device.getName());
        Log.d(TAG, "=> Connect device MacAddress : "+ device.getAddress());
        Log.d(TAG, "=========================> Connect <=========================");

        if (device == null) {
            return false;
        }
        // A GATT object of another address is closed first, so its client slot is freed.
        // autoConnect false makes one direct attempt instead of waiting in the background for the
        // device.
        close();
        pBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Stored after close, because close resets the address to null.
        pDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * The GATT object is kept, so a later connect to the same address can reuse it. The drop is
     * reported asynchronously as ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (pBluetoothAdapter == null || pBluetoothGatt == null) {
            return;
        }
        pBluetoothGatt.disconnect();
    }

    /**
     * Forgetting the address as well means the next connect builds a fresh GATT object, even for
     * the same device.
     */
    public void close() {
        if (pBluetoothGatt == null) {
            return;
        }
        pDeviceAddress = null;
        pBluetoothGatt.close();
        pBluetoothGatt = null;
    }


    /**
     * The read is only queued here; its result goes to onCharacteristicRead, which just logs
     * success.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (pBluetoothAdapter == null || pBluetoothGatt == null) {
            return;
        }
        pBluetoothGatt.readCharacteristic(characteristic);

    }


    /**
     * Both steps are needed: setCharacteristicNotification routes incoming notifications to the
     * callback, and the descriptor write tells the peripheral to send them. The final broadcast
     * goes out as soon as the descriptor write is queued, before it completes. Any exception is
     * logged, and no broadcast is sent.
     */
    public void enableTXNotification() {

        try {
            BluetoothGattService RxService = pBluetoothGatt.getService(DELL_MOUSE_SERVICE_UUID);
            if (RxService == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT);
                return;
            }
            BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(DELL_MOUSE_SERVICE_CONTROL_POINT_UUID);
            if (TxChar == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT);
                return;
            }
            pBluetoothGatt.setCharacteristicNotification(TxChar,true);
            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            pBluetoothGatt.writeDescriptor(descriptor);
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED_FINAL);
        }
        catch(Exception e)
        {
            Log.d(TAG, "enableTXNotification error : " + e.toString());
        }

    }


    /**
     * Call this only after discovery, since the service lookup uses the discovered services. A
     * true result from writeCharacteristic only means the write was queued.
     */
    public void writeRXCharacteristic(byte[] value) {

        BluetoothGattService RxService = pBluetoothGatt.getService(DELL_MOUSE_SERVICE_UUID);
        if (RxService == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(DELL_MOUSE_SERVICE_CONTROL_POINT_UUID);
        if (RxChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT);
            return;
        }
        RxChar.setValue(value);
        if (pBluetoothGatt.writeCharacteristic(RxChar)) {
            Log.d(TAG, "=> writeRXCharacteristic Successful");
        }

    }

    /**
     * Returns null when there is no GATT object; otherwise returns the services found by the last
     * discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {

        if (pBluetoothGatt == null) return null;
        return pBluetoothGatt.getServices();
    }

}
