/*
 * Runs the Nordic DFU library's update service, and its notification opens MainActivity.
 */
package com.calraren.dellwm527dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
