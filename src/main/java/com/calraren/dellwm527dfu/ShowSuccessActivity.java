/*
 * Shows a success screen whose single button closes it, keeping the display awake while it is
 * visible.
 */
package com.calraren.dellwm527dfu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class ShowSuccessActivity extends AppCompatActivity {

    private static final int COUNT_GOBACKTIMER = 5;

    private Button buttonOK;

    private int count_Timer;
    private Handler handler_GoBackTimer;

    public ShowSuccessActivity() {
        super();
        count_Timer = 0;
        handler_GoBackTimer = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag lasts only while this activity's window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_success);

        buttonOK = findViewById(R.id.bottomButton);

        buttonOK.setOnClickListener(funcOK);

    }

    /**
     * Finishing returns the user to whatever activity lies beneath this one on the back stack.
     */
    private View.OnClickListener funcOK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
