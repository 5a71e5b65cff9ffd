/*
 * Checks the upload that Download & Update starts once a search has put the mouse in its
 * bootloader. Each test begins from searchFirst, then taps the button and runs the phone until it
 * shows Done or Search. The Mouse records the images it activated and can drop the link partway
 * through the first image. uploadUntilDone also records each percent text, so a test can check
 * what a user saw.
 */
package com.calraren.dellwm527dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Kept so a test can move the activity through pause and stop while the upload runs.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private Button button;
    private TextView percent;
    /**
     * Each percent text set during uploadUntilDone, in order.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so each test gets its own mouse with no earlier
     * writes or images.
     */
    private final Mouse mouse = new Mouse("12:34:56:78:9A:BC", true);

    /** Search has sent the mouse to its bootloader: the screen offers Download & Update. */
    @Before
    public void searchFirst() throws InterruptedException {
        Phone.ready();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        button = main.findViewById(R.id.bottomButton);
        percent = main.findViewById(R.id.textView_UploadProgressRate);
        button.performClick();
        assertTrue(Phone.runUntil(20000, () -> enabledAs("Download & Update"), mouse));
    }

    private boolean enabledAs(String text) {
        return button.isEnabled() && button.getText().toString().equals(text);
    }

    /** Runs the upload to its end, keeping each percent text set. */
    private boolean uploadUntilDone() throws InterruptedException {
        // Watched before the tap so the first percent set is not missed.
        Phone.watch(percent, shown::add);
        button.performClick();
        return Phone.runUntil(60000, () -> enabledAs("Done"), mouse);
    }

    private static int percentOf(String text) {
        // Reads the number before '%': "50%" gives 50 and "100% (Stage 2 / 2)" gives 100.
        return Integer.parseInt(text.substring(0, text.indexOf('%')));
    }

    @Test
    public void downloadAndUpdateUploadsBothImagesAndDoneOpensTheSuccessScreen() throws Exception {
        assertTrue(uploadUntilDone());

        // Two stages, one per image: the bootloader first, then the application.
        assertEquals("100% (Stage 2 / 2)", percent.getText().toString());
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar_UploadProgressRate)).getProgress());
        ImageView status = main.findViewById(R.id.imageView_Status);
        assertEquals(R.drawable.main_img_success, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertTrue(shown.contains("50%"));
        // The images the mouse activated must equal the zip's two entries byte for byte,
        // bootloader.bin before application.bin.
        Map<String, byte[]> firmware = firmware();
        assertEquals(2, mouse.images.size());
        assertArrayEquals(firmware.get("bootloader.bin"), mouse.images.get(0));
        assertArrayEquals(firmware.get("application.bin"), mouse.images.get(1));

        // Done opens the success screen and finishes MainActivity.
        button.performClick();
        assertEquals(ShowSuccessActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private Map<String, byte[]> firmware() throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        // Maps each zip entry name to its bytes; readAllBytes on a ZipInputStream stops at the end
        // of the current entry.
        try (InputStream raw = main.getResources().openRawResource(R.raw.v080); ZipInputStream zip = new ZipInputStream(raw)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                files.put(entry.getName(), zip.readAllBytes());
            }
        }
        return files;
    }

    @Test
    public void aLinkDroppedInPartOneRestartsTheUploadWithoutTheBarGoingBack() throws InterruptedException {
        // The bootloader drops the link once, after 120 bytes of its first image.
        mouse.dropAfter = 120;
        assertTrue(uploadUntilDone());

        // More than two DFU starts means at least one restart after the drop.
        assertTrue(Phone.dfuStarts.size() > 2);
        // Each percent must be at least the one before it; the list goes into the message if one
        // is lower.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.toString(), percentOf(shown.get(i)) >= percentOf(shown.get(i - 1)));
        }
        // Both images still arrive in full.
        assertEquals(2, mouse.images.size());
    }

    @Test
    public void aMouseThatKeepsDroppingTheLinkEndsTheRestartsInSearch() throws InterruptedException {
        mouse.dropAfter = 120;
        // With unlimited drops every attempt breaks at 120 bytes, so the restarts must give up and
        // the screen must return to Search.
        mouse.drops = Integer.MAX_VALUE;
        button.performClick();

        assertTrue(Phone.runUntil(60000, () -> enabledAs("Search"), mouse));
        assertTrue(mouse.images.isEmpty());
    }

    @Test
    public void anUploadLeftInTheBackgroundStillEndsInDone() throws InterruptedException {
        button.performClick();
        // The activity goes to the background right after the tap; the upload must still finish
        // and the screen show Done.
        screen.pause().stop();

        assertTrue(Phone.runUntil(60000, () -> enabledAs("Done"), mouse));
    }

    @Test
    public void withNoDfuTargWithinTheTimerTheScreenGoesBackToSearch() {
        button.performClick();
        // No runUntil rounds run, so the DfuTarg never advertises and the timer sends the screen
        // back to Search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(enabledAs("Search"));
    }
}
