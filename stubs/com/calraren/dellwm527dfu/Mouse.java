package com.calraren.dellwm527dfu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in for the Bluetooth LE mouse, which is not here: it advertises to the app's scans
 * and answers its GATT calls through Robolectric's Bluetooth shadows. It offers the device
 * information service 0x180A and, in app mode, service 0x1530 with the control point 0x1531 (write, notify, CCCD); 01 01 written there drops
 * the link and restarts it in its bootloader, advertised as "DfuTarg" at the same first four
 * address octets and the last one + 1.
 */
public class Mouse {
    public static final String NAME = "Dell WM527 Mouse";
    static final UUID SERVICE = BluetoothLeService.DELL_MOUSE_SERVICE_UUID;
    static final UUID CONTROL_POINT = BluetoothLeService.DELL_MOUSE_SERVICE_CONTROL_POINT_UUID;
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final byte[] ENTER_BOOTLOADER = {1, 1};

    private final boolean dfuService;
    private BluetoothDevice advertised;
    private boolean bootloader;

    /** What the app sent: the last CCCD value and every write to 0x1531, in order. */
    public volatile byte[] cccd;
    public final List<byte[]> controlPoint = new CopyOnWriteArrayList<>();

    /** A mouse in app mode; without dfuService it lacks service 0x1530. */
    public Mouse(String address, boolean dfuService) {
        this.dfuService = dfuService;
        show(address, NAME);
    }

    /** Restarts the mouse in its bootloader. */
    public void toBootloader() {
        String address = advertised.getAddress();
        int last = (Integer.parseInt(address.substring(15), 16) + 1) & 0xff;
        bootloader = true;
        show(address.substring(0, 15) + String.format("%02X", last), "DfuTarg");
    }

    public String address() {
        return advertised.getAddress();
    }

    private void show(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        advertised = device;
    }

    /** One advert, seen by every scan that the app runs. Call it on the main thread. */
    public void advertise() {
        ScanResult advert = new ScanResult(advertised, null, -50, 0L);
        for (ScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
    }

    /** Runs inside connectGatt: offers the services and accepts the link once the app holds the gatt. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        if (dfuService || bootloader) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            controlPoint.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(controlPoint);
            shadow.allowCharacteristicNotification(controlPoint);
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Stands between the shadow and the app's callback, so the mouse sees each write. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            cccd = descriptor.getValue().clone();
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            controlPoint.add(value);
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (!bootloader && Arrays.equals(value, ENTER_BOOTLOADER)) {
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress()));
                toBootloader();
            }
        }
    }
}
