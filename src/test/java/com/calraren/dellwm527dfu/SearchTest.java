/*
 * Checks the search that the bottom button starts, from a ready phone with MainActivity open. Each
 * test puts a Mouse in range and lets Phone.runUntil advance the main looper while it advertises,
 * or moves the looper clock on alone so timers fire with nothing advertised. Results come from
 * what the Mouse recorded, the GATT shadows, the toasts and Phone.dfuStarts.
 */
package com.calraren.dellwm527dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.widget.Button;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Bottom button of the activity opened in openOnAReadyPhone; its text and enabled state show
     * the stage.
     */
    private Button button;

    @Before
    public void openOnAReadyPhone() {
        Phone.ready();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = main.findViewById(R.id.bottomButton);
    }

    /**
     * True only when the button is enabled and shows exactly that text, e.g. "Search" or "Download
     * & Update".
     */
    private boolean enabledAs(String text) {
        return button.isEnabled() && button.getText().toString().equals(text);
    }

    @Test
    public void searchSendsThePairedMouseToItsBootloader() throws InterruptedException {
        Mouse mouse = new Mouse("12:34:56:78:9A:BC", true);
        button.performClick();

        // Expected: CCCD 01 00 turns notifications on, then a single 01 01 on the control point
        // sends the mouse to its bootloader, which advertises at last octet + 1, BC to BD.
        assertTrue(Phone.runUntil(20000, () -> enabledAs("Download & Update"), mouse));
        assertArrayEquals(new byte[] {1, 0}, mouse.cccd);
        assertEquals(1, mouse.controlPoint.size());
        assertArrayEquals(new byte[] {1, 1}, mouse.controlPoint.get(0));
        assertEquals("12:34:56:78:9A:BD", mouse.address());
    }

    @Test
    public void aMouseWithoutTheDfuServiceIsDisconnected() throws InterruptedException {
        Mouse mouse = new Mouse("12:34:56:78:9A:BC", false);
        button.performClick();

        // Without service 0x1530 nothing is written to the mouse, the link is closed, and the
        // button still moves on to Download & Update.
        assertTrue(Phone.runUntil(10000, () -> enabledAs("Download & Update"), mouse));
        assertEquals("Device doesn't support. Disconnecting", ShadowToast.getTextOfLatestToast());
        // The first GATT opened to the mouse's address is the one the app connected with.
        BluetoothGatt link = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mouse.address())).getBluetoothGatts().get(0);
        assertTrue(shadowOf(link).isClosed());
        assertNull(mouse.cccd);
        assertTrue(mouse.controlPoint.isEmpty());
    }

    @Test
    public void connectingToAnotherAddressClosesTheEarlierLink() {
        // Drives BluetoothLeService directly, without the activity; the second connect, to another
        // address, must close the first link.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.initialize();
        service.connect("12:34:56:78:9A:BC");
        service.connect("12:34:56:78:9A:CD");

        BluetoothGatt first = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC")).getBluetoothGatts().get(0);
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void withNoMouseInPairModeAnyDfuTargGetsTheUploadWhoseNotificationOpensMain() throws InterruptedException {
        Mouse mouse = new Mouse("AA:BB:CC:DD:EE:0F", true);
        // The mouse starts in its bootloader as DfuTarg at AA:BB:CC:DD:EE:10 (0F + 1), so no mouse
        // in pair mode ever advertises.
        mouse.toBootloader();
        button.performClick();
        // Ten seconds pass with no adverts at all before the DfuTarg is first seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(Phone.runUntil(60000, () -> enabledAs("Done"), mouse));
        // The upload is started for the DfuTarg's address, not the one the mouse was created with.
        assertEquals("AA:BB:CC:DD:EE:10", Phone.dfuStarts.get(0).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        Notification dfu = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(dfu.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withNothingInRangeBothTimersEndInSearch() {
        button.performClick();
        // Sixteen seconds of looper clock with no mouse advertising must bring the button back to
        // Search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        assertTrue(enabledAs("Search"));
    }
}
