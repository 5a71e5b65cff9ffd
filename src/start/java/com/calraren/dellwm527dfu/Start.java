/*
 * Drives the whole app once as a user would and prints what each screen shows. It starts from a
 * ready phone with one mouse in pair mode, then taps the bottom button for Search, Download &
 * Update and Done, and OK on the success screen. After each tap Phone.runUntil advances the main
 * looper and lets the mouse advertise. printIfChanged runs in every round of that wait and uses
 * the shown field to print each new screen state once.
 */
package com.calraren.dellwm527dfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: a ready phone under Robolectric opens MainActivity with the mouse in
 * range, and a user taps through Search, Download & Update, Done and OK; each screen is printed.
 * Run with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Last screen text printed; it starts empty, so the first call always prints.
     */
    private String shown = "";

    @Test
    public void start() throws InterruptedException {
        Phone.ready();
        // setup() runs create, start and resume, so the views exist before the first print.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = main.findViewById(R.id.bottomButton);
        Mouse mouse = new Mouse("12:34:56:78:9A:BC", true);
        System.out.println("The mouse " + mouse.address() + " is in range, in pair mode.");
        printIfChanged(main);

        tap(main, button);
        // printIfChanged always returns true, so the wait ends only when the button is enabled
        // again; calling it first prints any new screen in every round.
        Phone.runUntil(20000, () -> printIfChanged(main) && button.isEnabled(), mouse);
        // cccd is the last descriptor value the mouse got and controlPoint each write to 0x1531 in
        // order, e.g. [01 01]; after that command the mouse advertises with its last octet + 1.
        System.out.println("The mouse got CCCD " + hex(mouse.cccd) + " and on 0x1531:"
                + mouse.controlPoint.stream().map(Start::hex).reduce("", (a, b) -> a + " [" + b + "]")
                + "; it now advertises as " + mouse.address());

        // Watched before the tap so every percent text set during the upload is printed, not only
        // those a round happens to catch.
        Phone.watch(main.findViewById(R.id.textView_UploadProgressRate), text -> System.out.println("  percent: " + text));
        tap(main, button);
        Phone.runUntil(60000, () -> printIfChanged(main) && button.isEnabled(), mouse);
        System.out.println("The mouse received " + mouse.images.size() + " images of "
                + mouse.images.stream().map(image -> image.length + " bytes").reduce((a, b) -> a + " and " + b).orElse("none"));

        tap(main, button);
        System.out.println("MainActivity " + (main.isFinishing() ? "finishes" : "stays"));
        // The Done tap starts ShowSuccessActivity through an intent; that intent is taken from the
        // shadow to build the next screen.
        ShowSuccessActivity success = Robolectric.buildActivity(ShowSuccessActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("[ShowSuccessActivity] button: \"" + ((Button) success.findViewById(R.id.bottomButton)).getText() + "\"");
        System.out.println("Tap \"OK\"");
        success.findViewById(R.id.bottomButton).performClick();
        System.out.println("ShowSuccessActivity " + (success.isFinishing() ? "finishes" : "stays"));
    }

    private void tap(Activity activity, Button button) {
        System.out.println("Tap \"" + button.getText() + "\"");
        button.performClick();
        printIfChanged(activity);
    }

    /** Prints the screen when it differs from the last one printed; always true. */
    private boolean printIfChanged(Activity activity) {
        String screen = screen(activity);
        if (!screen.equals(shown)) {
            System.out.println(screen);
            shown = screen;
        }
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Puts a space between bytes and none before the first; %02X on a byte gives two
            // upper-case digits, so {1, 0} becomes "01 00" and -1 becomes "FF".
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static String screen(Activity activity) {
        ImageView status = activity.findViewById(R.id.imageView_Status);
        TextView percent = activity.findViewById(R.id.textView_UploadProgressRate);
        Button button = activity.findViewById(R.id.bottomButton);
        // Names the drawable by the resource it was created from, e.g. main_img_success, read
        // through the drawable's shadow.
        String image = status.getVisibility() == View.VISIBLE
                ? activity.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId())
                : "(hidden)";
        // One line per state, e.g. [MainActivity] image: ... | percent: 0% | button: "Search"
        // enabled; printIfChanged compares these strings.
        return "[" + activity.getClass().getSimpleName() + "] image: " + image
                + " | percent: " + percent.getText() + (percent.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " | button: \"" + button.getText() + "\" " + (button.isEnabled() ? "enabled" : "disabled");
    }
}
