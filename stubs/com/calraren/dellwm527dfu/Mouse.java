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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in for the Bluetooth LE mouse, which is not here: it advertises to the app's scans
 * and answers its GATT calls through Robolectric's Bluetooth shadows. It offers the device
 * information service 0x180A and, in app mode, service 0x1530 with the control point 0x1531
 * (write, notify, CCCD); 01 01 written there drops the link and restarts it in its bootloader,
 * advertised as "DfuTarg" at the same first four address octets and the last one + 1. There it
 * offers 0x1530 with 0x1531 and the packet characteristic 0x1532 and takes a legacy DFU upload,
 * one image per connection: start (01 t and the sizes), receipts every 12 packets, validate (04)
 * and activate (05), which drops the link.
 */
public class Mouse {
    static final String NAME = "Dell WM527 Mouse";
    static final UUID SERVICE = BluetoothLeService.DELL_MOUSE_SERVICE_UUID;
    static final UUID CONTROL_POINT = BluetoothLeService.DELL_MOUSE_SERVICE_CONTROL_POINT_UUID;
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    static final byte[] ENTER_BOOTLOADER = {1, 1};
    static final int RECEIPT_EVERY = 12;

    private final boolean dfuService;
    private BluetoothDevice advertised;
    private boolean bootloader;

    /** What the app sent: the last CCCD value and every write to 0x1531, in order. */
    public volatile byte[] cccd;
    public final List<byte[]> controlPoint = new CopyOnWriteArrayList<>();
    /** The images the bootloader received and activated, in order. */
    public final List<byte[]> images = new CopyOnWriteArrayList<>();
    /** When set, the bootloader drops the link after this many bytes of its first image, drops times. */
    public volatile int dropAfter = -1;
    public volatile int drops = 1;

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
            BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            commands.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(commands);
            if (bootloader) {
                service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            shadow.allowCharacteristicNotification(commands);
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** Stands between the shadow and the app's callback, so the mouse sees each write. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private boolean sizesNext;
        private int size;
        private int packets;
        private final ByteArrayOutputStream image = new ByteArrayOutputStream();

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

        /**
         * A writer on another thread (the DFU library's) waits for the confirmation only after the
         * write returns, so it is confirmed from the main looper once that thread waits.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            cccd = descriptor.getValue().clone();
            if (Looper.myLooper() == Looper.getMainLooper()) {
                app.onDescriptorWrite(gatt, descriptor, status);
                return;
            }
            Thread writer = Thread.currentThread();
            new Handler(Looper.getMainLooper()).post(() -> {
                long end = System.currentTimeMillis() + 5000;
                while (writer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                app.onDescriptorWrite(gatt, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (characteristic.getUuid().equals(PACKET)) {
                packet(gatt, characteristic, status, value);
                return;
            }
            controlPoint.add(value);
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (!bootloader) {
                if (Arrays.equals(value, ENTER_BOOTLOADER)) {
                    drop(gatt);
                    toBootloader();
                }
            } else if (value[0] == 1) {
                sizesNext = true;
            } else if (value[0] == 3) {
                image.reset();
                packets = 0;
            } else if (value[0] == 4) {
                notify(gatt, 0x10, 4, 1);
            } else if (value[0] == 5) {
                images.add(image.toByteArray());
                drop(gatt);
            }
        }

        /** Counts a packet before the library hears of its write, and answers after. */
        private void packet(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
            if (sizesNext) {
                ByteBuffer sizes = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                size = sizes.getInt() + sizes.getInt() + sizes.getInt();
                sizesNext = false;
                app.onCharacteristicWrite(gatt, characteristic, status);
                notify(gatt, 0x10, 1, 1);
                return;
            }
            image.write(value, 0, value.length);
            packets++;
            int received = image.size();
            if (images.isEmpty() && dropAfter >= 0 && received >= dropAfter && drops > 0) {
                drops--;
                drop(gatt);
                return;
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (received == size) {
                notify(gatt, 0x10, 3, 1);
            } else if (packets % RECEIPT_EVERY == 0) {
                notify(gatt, 0x11, received, received >> 8, received >> 16, received >> 24);
            }
        }

        private void notify(BluetoothGatt gatt, int... bytes) {
            BluetoothGattCharacteristic commands = gatt.getService(SERVICE).getCharacteristic(CONTROL_POINT);
            byte[] value = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                value[i] = (byte) bytes[i];
            }
            commands.setValue(value);
            app.onCharacteristicChanged(gatt, commands);
        }

        private void drop(BluetoothGatt gatt) {
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress()));
        }
    }
}
