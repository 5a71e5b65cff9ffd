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
 * The app's start here: a ready phone under Robolectric opens MainActivity and the screen is
 * printed. Run with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Phone.ready();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
    }

    static void print(Activity activity) {
        ImageView status = activity.findViewById(R.id.imageView_Status);
        TextView percent = activity.findViewById(R.id.textView_UploadProgressRate);
        Button button = activity.findViewById(R.id.bottomButton);
        String image = status.getVisibility() == View.VISIBLE
                ? activity.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId())
                : "(hidden)";
        System.out.println("[" + activity.getClass().getSimpleName() + "] image: " + image
                + " | percent: " + percent.getText() + (percent.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " | button: \"" + button.getText() + "\" " + (button.isEnabled() ? "enabled" : "disabled"));
    }
}
