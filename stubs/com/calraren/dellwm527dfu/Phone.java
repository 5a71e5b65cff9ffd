package com.calraren.dellwm527dfu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Stand-in for the phone's part that Robolectric, the host here, leaves out: a ready phone (BLE
 * feature, Bluetooth on, location on, coarse location granted), a BluetoothLeService that
 * bindService really hands to the app, DFUService run for each start, and time passing with the
 * mice in range advertising. Shared by the start and the tests.
 */
public class Phone {

    /** The DFUService starts that the phone ran, in order. */
    public static final List<Intent> dfuStarts = new ArrayList<>();

    /** Makes the phone ready and registers a created BluetoothLeService for bindService. */
    public static void ready() {
        dfuStarts.clear();
        // Each start is a new app process: no receiver of an earlier one stays in the local broadcasts.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DfuServiceListenerHelper.class, "mProgressBroadcastReceiver", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }

    /**
     * Runs DFUService for each recorded start, the library's own start of part 2 included. Its
     * work runs on the service's worker thread.
     */
    private static void runStartedDfu() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(DFUService.class.getName())) {
                dfuStarts.add(started);
                Robolectric.buildService(DFUService.class, started).create().startCommand(0, dfuStarts.size());
            }
        }
    }

    /**
     * Runs the phone until done holds, for at most ms of real time: each round the main looper runs
     * what is due and the mice in range advertise. Its clock moves 10 ms a round, at most as fast
     * as real time; a caller advances it further to make a search timer fire.
     */
    public static boolean runUntil(long ms, BooleanSupplier done, Mouse... inRange) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            runStartedDfu();
            shadowOf(Looper.getMainLooper()).idle();
            for (Mouse mouse : inRange) {
                mouse.advertise();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return false;
    }

    /** Hands each text set on the view to seen, as a person watching the screen sees it. */
    public static void watch(TextView view, Consumer<String> seen) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                seen.accept(text.toString());
            }
        });
    }
}
