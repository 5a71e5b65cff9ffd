/*
 * Checks what MainActivity does when it opens and on its first tap. Each test makes the phone
 * ready with Phone.ready and then changes one thing: no BLE feature, no adapter, Bluetooth off,
 * location off or the location permission denied. Results are read through Robolectric shadows:
 * toasts, started activities and services, requested permissions and dialogs. The last test opens
 * the success screen on its own.
 */
package com.calraren.dellwm527dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application the tests read system services and strings from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void readyPhoneOpensTheSearchScreen() {
        Phone.ready();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Opening the activity leaves four notification channels registered with the notification
        // manager.
        assertEquals(4, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertEquals("0%", ((TextView) main.findViewById(R.id.textView_UploadProgressRate)).getText().toString());
        Button button = main.findViewById(R.id.bottomButton);
        assertEquals("Search", button.getText().toString());
        assertTrue(button.isEnabled());
        assertFalse(main.isFinishing());

        // The tap disables the button and starts BluetoothLeService, read from the shadow's queue
        // of started services.
        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutBleTheActivityFinishes() {
        Phone.ready();
        // Overrides the feature that Phone.ready has just turned on, so it must come after ready
        // and before the activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(app.getString(R.string.message_ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutABluetoothAdapterTheActivityFinishes() {
        Phone.ready();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() is run: the toast and the finish are expected from onCreate alone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(app.getString(R.string.message_ble_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalFinishes() {
        Phone.ready();
        // With the adapter off, setup makes the activity ask for Bluetooth with
        // ACTION_REQUEST_ENABLE, for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The same request is answered twice: OK only shows a toast and keeps the activity, then
        // CANCELED shows the error toast and finishes it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.message_ble_has_on), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.message_ble_has_on_error), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationOffShowsTheDialogWhoseYesOpensTheSettingsThenAsksForThePermission() {
        Phone.ready();
        // Both the permission and the GPS provider are off, and the dialog comes before any
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click runs before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // No permission is requested while the settings screen is open; only its result, even a
        // cancel, leads to the request.
        assertNull(shadowOf(main).getLastRequestedPermission());
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aRefusedLocationPermissionOnlyShowsAToast() {
        Phone.ready();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        // Answers the request as the system would, with request code 2 and a denial; the activity
        // must stay open and show only a toast.
        main.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.message_location_not_enable), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void successScreenOkFinishesIt() {
        // Built with no intent; a tap on the bottom button must finish it.
        ShowSuccessActivity success = Robolectric.buildActivity(ShowSuccessActivity.class).setup().get();
        success.findViewById(R.id.bottomButton).performClick();
        assertTrue(success.isFinishing());
    }
}
