package com.calraren.dellwm527dfu;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * The flow is: find the Target in pair mode, connect, write enter_DFU_CMD, wait for the
 * disconnect, then find the Target again in DFU Mode and upload. If pair mode finds nothing, a
 * device already in DFU Mode is used.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * These are the values of bluetoothState, set from the service's connect and disconnect
     * actions.
     */
    private static final int BLE_PROFILE_CONNECTED               = 20;
    private static final int BLE_PROFILE_DISCONNECTED            = 21;

    private static final int COUNT_SUCCESSTIMER                  = 1;
    /**
     * This is how many times one update restarts the upload after a DFU error.
     */
    private static final int COUNT_DFU_RETRY                     = 3;
    /**
     * These are the tick limits of the 1 s search timers. The real wait is one tick longer than
     * the limit.
     */
    private static final int TIMER_COUNT_SEARCH_DFU_MODE1        = 4;
    private static final int TIMER_COUNT_SEARCH_DFU_MODE2        = 9;
    private static final int TIMER_COUNT_SEARCH_PAIR_MODE        = 9;

    private static final int REQUEST_ENABLE_BT                   = 0;
    private static final int REQUEST_ENABLE_LOCATION             = 1;
    private static final int REQUEST_DISCOVERY_PERMISSIONS       = 2;

    private static final String CHANNEL_CONNECTED_DEVICE         = "connected_device_channel";
    private static final String CHANNEL_FILE_SAVED               = "file_saved_channel";
    private static final String CHANNEL_PROXIMITY_WARNINGS       = "proximity_warnings_channel";

    // Define the target remote mouse device name
    private static final String TARGET_DEVICE_NAME               = "Dell WM527 Mouse";

    private static final String DFU_DEVICE_NAME                  = "DfuTarg";

    private BluetoothAdapter hBluetoothAdapter                   = null;
    private BluetoothLeScanner hBluetoothLeScanner               = null;
    private BluetoothLeScanner hBluetoothLeScanner2              = null;
    private BluetoothDevice targetDevice                         = null;
    private BluetoothLeService bluetoothLeService                = null;

    public int bluetoothState                                    = BLE_PROFILE_DISCONNECTED;

    private boolean isScanMode                                   = true;
    private boolean isSuccess                                    = false;

    private ProgressBar progressBar_UploadProgressRate;

    /**
     * These are screen modes for disableImageButton_Control and enableImageButton_Control.
     * SUCCESS_MODE is handled only by the enable method.
     */
    private static int SCAN_MODE                                 = 0;
    private static int UPLOAD_MODE                               = 1;
    private static int SUCCESS_MODE                              = 2;

    /**
     * These bytes are written to the Target's RX characteristic to make it enter DFU Mode.
     */
    private byte[] enter_DFU_CMD                                 = { 0x01 , 0x01 };
    private Button btnBottom;
    private ImageView imageViewWarn;
    private ImageView imageViewStatus;

    /**
     * This holds the first 11 address characters of the paired Target. It is empty when no Target
     * is paired.
     */
    private String targetDeviceMacAddress = "";
    /**
     * This counts how many times progress reached 100%, and so selects which half of the bar is
     * shown.
     */
    private int count_UpdateSuccess                              = 0;
    private TextView textView_UploadProgressRate;
    private boolean isError                                      = false;
    /**
     * This is the last progress percent before an error, capped at 99.
     */
    private int percent_Saved                                    = 0;
    private int count_DFU_Retry                                  = 0;
    private boolean isEntryDFU                                   = false;

    // Timer about the BLE Remote Pair Mode
    private int count_Search_Pair_Mode                           = 0;
    private Handler handler_Search_Pair_Mode                     = new Handler();

    // Timer about the BLE Remote DFU Mode in the first
    private int count_Search_DFU_Mode1                           = 0;
    private Handler handler_Search_DFU_Mode1                     = new Handler();

    // Timer about the BLE Remote DFU Mode in the second
    private int count_Search_DFU_Mode2                           = 0;
    private Handler handler_Search_DFU_Mode2                     = new Handler();

    // Timer about the ShowSuccessActivity Mode
    private int count_Success                                    = 0;
    private Handler handler_SuccessTimer                         = new Handler();


    /*
     *
     *  This function will be auto called.
     *
     *  This scan callback is work for the Remote Target's Pair Mode.
     *  After you have found desire remote target,
     *  you will stop scan first and connect to this target.
     *
     */
    private ScanCallback mScanCallback_PairMode = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device                         = result.getDevice();
            // Devices with no name or an empty name are skipped before any comparison.
            if( device.getName() == null || device.getName().length() == 0 )
            {
                return;
            }
            if( device != null ) {
                if( device.getName().equals(TARGET_DEVICE_NAME) ) {
                    // stopScan has to get the same callback instance that was passed to startScan,
                    // or the scan keeps running.
                    hBluetoothLeScanner.stopScan(mScanCallback_PairMode);
                    stopTimer_Search_Pair_Mode();
                    targetDevice                           = device;
                    // Only the first 11 characters of "XX:XX:XX:XX:XX:XX", the first four octets,
                    // are kept. Example: "12:34:56:78:9A:BC" is stored as "12:34:56:78", so a DFU
                    // Mode advertiser that differs only in the last two octets still matches in
                    // mScanCallback_DFUMode2.
                    targetDeviceMacAddress                 = device.getAddress().substring(0, 11);
                    if( targetDevice != null ) {
                        bluetoothLeService.connect(targetDevice.getAddress());
                    }
                }else{
                    super.onScanResult(callbackType, result);
                }
            }else{
                return;
            }
        }
    };


    /*
     *
     *  This function will be auto called.
     *
     *  This scan callback is used when the Target was not found in Pair Mode.
     *  It looks for a Target that is already in DFU Mode
     *  and starts the upload when one is found.
     *
     */
    private ScanCallback mScanCallback_DFUMode1 = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device                         = result.getDevice();
            if( device.getName() == null || device.getName().length() == 0 )
            {
                return;
            }
            if( device != null ) {
                // This matches any advertiser named DFU_DEVICE_NAME and compares no address,
                // unlike mScanCallback_DFUMode2.
                if (device.getName().equals(DFU_DEVICE_NAME)) {
                    stopTimer_Search_DFU_Mode1();
                    hBluetoothLeScanner.stopScan(mScanCallback_DFUMode1);
                    targetDevice                           = device;
                    if( targetDevice != null ) {
                        isScanMode                         = false;
                        disableImageButton_Control(UPLOAD_MODE);
                        startDFU(targetDevice, true, false, true, 0, "");
                    }
                }else{
                    super.onScanResult(callbackType, result);
                }
            }else{
                return;
            }
        }
    };


    /*
     *
     *  This function will be auto called.
     *
     *  This scan callback is used after the paired Target was told to enter DFU Mode.
     *  It looks for the DFU Mode device whose address matches the paired Target
     *  and starts the upload when it is found.
     *
     */
    private ScanCallback mScanCallback_DFUMode2 = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device                         = result.getDevice();
            if( device.getName() == null || device.getName().length() == 0 )
            {
                return;
            }
            if( device != null ) {
                // The device needs both the DFU name and the same first four address octets as the
                // paired Target, so another device in DFU Mode nearby is ignored.
                if (device.getName().equals(DFU_DEVICE_NAME)&&device.getAddress().substring(0, 11).equals(targetDeviceMacAddress)) {
                    stopTimer_Search_DFU_Mode2();
                    hBluetoothLeScanner.stopScan(mScanCallback_DFUMode2);
                    targetDevice                           = device;
                    if( targetDevice != null ) {
                        startDFU(targetDevice, true, false, true, 0, "");
                    }
                } else {
                    super.onScanResult(callbackType, result);
                }
            }else{
                return;
            }
        }
    };


    private ServiceConnection peripheralServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService                             = ((BluetoothLeService.LocalBinder) service).getService();
            // A service that fails to initialize closes the activity.
            if( !bluetoothLeService.initialize() )
            {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };


    /*
     *
     *  This function is focused on the module status we make sure from remote target.
     *  We had divided connected, disconnected, discovery, and so on status.
     *
     */
    private final BroadcastReceiver peripheralStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action                                  = intent.getAction();
            if (action.equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        bluetoothState                     = BLE_PROFILE_CONNECTED;
                    }
                } );
            }
            // The link drops after the Target has been told to enter DFU Mode. The service is
            // closed and the button is re-enabled in UPLOAD_MODE with isScanMode false, so the
            // next tap runs the mScanCallback_DFUMode2 search.
            if (action.equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            bluetoothState                 = BLE_PROFILE_DISCONNECTED;
                            bluetoothLeService.close();
                            isScanMode                     = false;
                            enableImageButton_Control( UPLOAD_MODE );
                        }catch (Exception e){}
                    }
                } );
            }
            // TX notifications are turned on when services are found. The DFU command is written
            // only on the later _FINAL action.
            if (action.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
                bluetoothLeService.enableTXNotification();
            }
            if (action.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_FINAL)){
                // Writes enter_DFU_CMD to the RX characteristic 3 s later, without blocking the main
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bluetoothLeService.writeRXCharacteristic( enter_DFU_CMD );
                        }catch (Exception e){}
                    }
                }, 3000);
            }
            // The link is dropped, so the ACTION_GATT_DISCONNECTED branch then switches the screen
            // to UPLOAD_MODE.
            if (action.equals(BluetoothLeService.DEVICE_DOES_NOT_SUPPORT)){
                showMessage("Device doesn't support. Disconnecting");
                bluetoothLeService.disconnect();
            }
        }
    };


    /*
     *
     *  This listener implemented to handle the events about the DFU process,
     *  as well as the progress updates.
     *
     */
    DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {}

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {}

        // Each DFU run reports 0-100, and two runs are expected, so each run fills half the bar:
        // run one maps to 0-50 and run two to 50-100. count_UpdateSuccess says which run is
        // active, and percent_Saved keeps the last percent reached before an error.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // After an error the upload restarts from 0, so the bar holds at the saved percent
            // until the new run passes it and never moves back. Example: error at 60% in run one
            // gives percent_Saved 60, and the bar stays at 30% until the retry reports 60 or more.
            if( isError == true )
            {
                // The saved value is capped at 99 so that 99/2 (49 in integer division) keeps the
                // bar at 49% or 99%. Only onDfuCompleted shows a full 100%.
                if( percent_Saved == 100 )
                {
                    percent_Saved                          = 99;
                }
                if( count_UpdateSuccess == 0 )
                {
                    if( percent >= percent_Saved )
                    {
                        textView_UploadProgressRate.setText( (percent/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (percent/2) );
                    }else{
                        textView_UploadProgressRate.setText( (percent_Saved/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (percent_Saved/2) );
                    }
                }else if( count_UpdateSuccess == 1 ) {
                    if( percent >= percent_Saved )
                    {
                        textView_UploadProgressRate.setText( (50+percent/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (50+percent/2) );
                    }else{
                        textView_UploadProgressRate.setText( (50+percent_Saved/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (50+percent_Saved/2) );
                    }
                }else{
                    if( percent >= percent_Saved )
                    {
                        textView_UploadProgressRate.setText( (50+percent/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (50+percent/2) );
                    }else{
                        textView_UploadProgressRate.setText( (50+percent_Saved/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (50+percent_Saved/2) );
                    }
                }
            }else{
                // On a run with no error, each percent is saved so a later error can hold the bar
                // there.
                percent_Saved                              = percent;
                if( percent_Saved == 100 )
                {
                    percent_Saved                          = 99;
                }
                // When count_UpdateSuccess is 2 or more and there is no error, this branch changes
                // nothing on screen.
                if( count_UpdateSuccess == 0 )
                {
                    textView_UploadProgressRate.setText( (percent/2) + "%" );
                    progressBar_UploadProgressRate.setProgress( (percent/2) );
                }else if( count_UpdateSuccess == 1 ) {
                    // The 100% report of run two shows 99%, leaving 100% to onDfuCompleted.
                    if( percent == 100 )
                    {
                        textView_UploadProgressRate.setText( "99%" );
                        progressBar_UploadProgressRate.setProgress( 99 );
                    }else{
                        textView_UploadProgressRate.setText( (50+percent/2) + "%" );
                        progressBar_UploadProgressRate.setProgress( (50+percent/2) );
                    }
                }

            }
            // This counts only after the display is set, so the final report of run one still
            // shows 50% and the next report starts run two.
            if( percent == 100 )
            {
                count_UpdateSuccess++;
            }
            // When run one ends any earlier error is cleared, so run two is shown from 50% and is
            // not held at the run-one value. An error in run two stays held.
            if( percent == 100 && count_UpdateSuccess == 1 )
            {
                if( isError == true )
                {
                    isError                                = false;
                    percent_Saved                          = 0;
                }
            }
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {}

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {}

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {}

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Completion is the only place the bar reaches 100.
            textView_UploadProgressRate.setText( "100% (Stage 2 / 2)" );
            progressBar_UploadProgressRate.setProgress( 100 );

            // State is reset for a new search, and isSuccess makes the next tap open
            // ShowSuccessActivity.
            isScanMode = true;
            count_UpdateSuccess                            = 0;
            targetDevice                                   = null;
            targetDeviceMacAddress                         = "";
            isError                                        = false;
            percent_Saved                                  = 0;
            count_DFU_Retry                                = 0;
            enableImageButton_Control( SUCCESS_MODE );
            isSuccess                                      = true;
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {}

        // An error restarts the upload on the same targetDevice after 100 ms, up to COUNT_DFU_RETRY
        // times; the next error resets the screen to SCAN_MODE as a search timeout does. isError
        // makes onProgressChanged hold the bar until the restarted run passes percent_Saved.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            isError                                        = true;
            if( count_DFU_Retry >= COUNT_DFU_RETRY )
            {
                isScanMode                                 = true;
                count_UpdateSuccess                        = 0;
                targetDevice                               = null;
                targetDeviceMacAddress                     = "";
                isError                                    = false;
                percent_Saved                              = 0;
                count_DFU_Retry                            = 0;
                enableImageButton_Control( SCAN_MODE );
                return;
            }
            count_DFU_Retry++;
            try {
                Thread.sleep(100);
                startDFU(targetDevice, true, false, true, 0, "");
            }catch(InterruptedException e){}
        }

        @Override
        public void onDeviceConnecting(final String deviceAddress) {}

        @Override
        public void onDeviceConnected(final String deviceAddress) {}

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {}

    };


    /*
     *
     *  This thread will be auto called.
     *
     *  This timer callback is timer counter for the BLE Pair Remote Mode.
     *
     */
    private Runnable doAddTimerCount_PairMode = new Runnable() {
        @Override
        public void run() {
            // The first tick runs 1 s after start and each tick adds one, so with a limit of 9 the
            // stop happens about 10 s after start. The search then moves on to DFU Mode devices
            // for about 5 s more.
            if( count_Search_Pair_Mode >= TIMER_COUNT_SEARCH_PAIR_MODE  )
            {
                hBluetoothLeScanner.stopScan( mScanCallback_PairMode );
                stopTimer_Search_Pair_Mode();
                startTimer_Search_DFU_Mode1();
                hBluetoothLeScanner.startScan( mScanCallback_DFUMode1 );
            }else{
                count_Search_Pair_Mode++;
                handler_Search_Pair_Mode.postDelayed( doAddTimerCount_PairMode, 1000 );
            }
        }
    };


    /*
     *
     *  This thread will be auto called.
     *
     *  This timer callback is timer counter for the BLE DFU Remote Mode in the first.
     *
     */
    private Runnable doAddTimerCount_DFUMode1 = new Runnable() {
        @Override
        public void run() {
            // A limit of 4 gives about 5 s. If nothing is found, the screen goes back to SCAN_MODE
            // and the paired address is cleared.
            if( count_Search_DFU_Mode1 >= TIMER_COUNT_SEARCH_DFU_MODE1  )
            {
                hBluetoothLeScanner.stopScan( mScanCallback_DFUMode1 );
                stopTimer_Search_DFU_Mode1();
                isScanMode                                 = true;
                targetDevice                               = null;
                targetDeviceMacAddress                     = "";
                enableImageButton_Control( SCAN_MODE );
            }else{
                count_Search_DFU_Mode1++;
                handler_Search_DFU_Mode1.postDelayed( doAddTimerCount_DFUMode1, 1000 );
            }
        }
    };


    /*
     *
     *  This thread will be auto called.
     *
     *  This timer callback is timer counter for the BLE DFU Remote Mode in the second.
     *
     */
    private Runnable doAddTimerCount_DFUMode2 = new Runnable() {
        @Override
        public void run() {
            // A limit of 9 gives about 10 s to find the Target after it restarts in DFU Mode. On a
            // timeout, everything resets to a fresh pair-mode search.
            if( count_Search_DFU_Mode2 >= TIMER_COUNT_SEARCH_DFU_MODE2  )
            {
                hBluetoothLeScanner.stopScan( mScanCallback_DFUMode2 );
                stopTimer_Search_DFU_Mode2();
                isScanMode                                 = true;
                targetDevice                               = null;
                targetDeviceMacAddress                     = "";
                enableImageButton_Control( SCAN_MODE );
            }else{
                count_Search_DFU_Mode2++;
                handler_Search_DFU_Mode2.postDelayed( doAddTimerCount_DFUMode2, 1000 );
            }
        }
    };


    /*
     *
     *  This thread will be auto called.
     *
     *  This timer callback is timer counter for the ShowSuccessActivity.
     *
     */
    private Runnable doAddSuccessTimerCount = new Runnable() {
        @Override
        public void run() {
            // A limit of 1 opens ShowSuccessActivity about 2 s after start.
            if( count_Success >= COUNT_SUCCESSTIMER  )
            {
                stop_SuccessTimer();
                Intent intentResult=new Intent();
                intentResult.setClass( MainActivity.this , ShowSuccessActivity.class );
                MainActivity.this.startActivity( intentResult );
                MainActivity.this.finish();
            }else{
                count_Success++;
                handler_SuccessTimer.postDelayed( doAddSuccessTimerCount, 1000 );
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These checks run before super.onCreate and setContentView. finish() does not leave this
        // method, so the later steps still run after a failed check and must not need its result.
        lock_System_Auto_Off_Screen();
        check_Device_Is_Supported_BLE();
        create_Host_Bluetooth_Adapter();
        check_Host_Bluetooth_Is_Available();
        check_Bluetooth_Is_Enable();
        check_Host_Device_Android_Version_And_Check_Location_Is_Enable();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        check_Host_Device_Android_Version_And_Set_Notification();
        load_And_Set_GUI_Control_Objects();
    }

    /*
     *
     *  This function will load all GUI Control Object to Event Listener
     *
     *  Load Textview first
     *  Load Progress Bar Second
     *  Load the warning and status Images
     *  Load the Button and set OnClickListener
     *
     */
    private void load_And_Set_GUI_Control_Objects() {
        textView_UploadProgressRate                        = findViewById(R.id.textView_UploadProgressRate);
        textView_UploadProgressRate.setText( R.string.default_value_0 );
        progressBar_UploadProgressRate                     = findViewById( R.id.progressBar_UploadProgressRate );
        progressBar_UploadProgressRate.setProgress( 0 );
        imageViewWarn                                      = findViewById(R.id.imageView_Warning);
        imageViewStatus                                    = findViewById(R.id.imageView_Status);
        btnBottom                                          = findViewById(R.id.bottomButton);
        btnBottom.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // After a completed update the button only opens the success screen.
                if( isSuccess == true )
                {
                    Intent intentResult=new Intent();
                    intentResult.setClass( MainActivity.this , ShowSuccessActivity.class );
                    MainActivity.this.startActivity( intentResult );
                    MainActivity.this.finish();
                }else{
                    if( isScanMode == true )
                    {
                        disableImageButton_Control( SCAN_MODE );
                        try {
                            scanPeripheralDevices();
                        }catch (Exception e){}
                    }else{
                        // A tap here follows a disconnect after the DFU command. It searches for
                        // the same Target in DFU Mode, with the address kept from pair mode.
                        disableImageButton_Control( UPLOAD_MODE );
                        try {
                            // This is cleared so only a DFU Mode device found by this search is
                            // used for the upload.
                            targetDevice               = null;
                            startTimer_Search_DFU_Mode2();
                            scanPeripheralDevices();
                        }catch (Exception e){}
                    }
                }
            }
        });
    }
    private void lock_System_Auto_Off_Screen(){
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }
    private void check_Device_Is_Supported_BLE(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.message_ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    private void create_Host_Bluetooth_Adapter(){
        final BluetoothManager bluetoothManager             = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        hBluetoothAdapter                                   = bluetoothManager.getAdapter();
    }
    private void check_Host_Bluetooth_Is_Available(){
        if (hBluetoothAdapter == null) {
            Toast.makeText(this, R.string.message_ble_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }
    private void check_Bluetooth_Is_Enable() {
        if (hBluetoothAdapter != null && !hBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent                = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }
    private void check_Host_Device_Android_Version_And_Check_Location_Is_Enable() {
        // From API 23, BLE scan results need location on. When no provider is on, the dialog is
        // shown and the permission is asked for when the location settings return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager       = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                AlertDialog.Builder builder       = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_location_not_open);
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent         = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                checkDiscoveryPermissions();
            }
        }
    }
    private void check_Host_Device_Android_Version_And_Set_Notification() {
        // Channels need API 26. Once created, a channel keeps its importance, so changing it here
        // has no effect on installed copies. Keep the channel IDs as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This creates the channel the DFU service's notification uses, which it needs on API
            // 26 and above.
            DfuServiceInitiator.createDfuNotificationChannel(this);

            NotificationChannel channel                   = new NotificationChannel(
                    CHANNEL_CONNECTED_DEVICE,
                    this.getString(R.string.channel_connected_device_title),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(
                    this.getString(R.string.channel_connected_device_description));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationChannel channel2                  = new NotificationChannel(
                    CHANNEL_FILE_SAVED,
                    this.getString(R.string.channel_file_title),
                    NotificationManager.IMPORTANCE_LOW);
            channel2.setDescription(
                    this.getString(R.string.channel_file_description));
            channel2.setShowBadge(false);
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationChannel channelWarnings           = new NotificationChannel(
                    CHANNEL_PROXIMITY_WARNINGS,
                    this.getString(R.string.channel_proximity_warnings_title),
                    NotificationManager.IMPORTANCE_LOW);
            channelWarnings.setDescription(this
                    .getString(R.string.channel_proximity_warnings_description));
            channelWarnings.setShowBadge(false);
            channelWarnings
                    .setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager mNotificationManager      = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);
            mNotificationManager.createNotificationChannel(channel2);
            mNotificationManager.createNotificationChannel(channelWarnings);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Result of the request to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT) {
            // Declining to turn Bluetooth on closes the activity.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, R.string.message_ble_has_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.message_ble_has_on_error, Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            checkDiscoveryPermissions();
        }
    }
    public void checkDiscoveryPermissions() {
        // Ask for the coarse location permission if it has not been granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_DISCOVERY_PERMISSIONS);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_DISCOVERY_PERMISSIONS) {
            // A denied permission only shows a message, and the activity stays open.
            if (grantResults.length < 1 || !permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.message_location_not_enable, Toast.LENGTH_LONG).show();
            }
            return ;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        isScanMode                                         = true;

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (!hBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent                          = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // The listener stays registered until onDestroy, so progress, completion and errors also
        // arrive while the app is in the background.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer_Search_Pair_Mode();
        stopTimer_Search_DFU_Mode1();
        stopTimer_Search_DFU_Mode2();
        // One catch covers all of these steps, so a throw in an early one skips the rest.
        // unbindService throws if Search was never used, but the scanner and bluetoothLeService are
        // then still null, as only a search and onServiceConnected set them.
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(peripheralStatusChangeReceiver);
            DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
            unbindService( peripheralServiceConnection );
            if( bluetoothLeService != null )
            {
                bluetoothLeService.stopSelf();
                bluetoothLeService                         = null;
            }
            hBluetoothLeScanner.stopScan( mScanCallback_PairMode );
            hBluetoothLeScanner.stopScan( mScanCallback_DFUMode1 );
            hBluetoothLeScanner.stopScan( mScanCallback_DFUMode2 );
        }catch(Exception e){}
    }

    /*
     *
     *  This function will make it can't to click the Scan or Upload
     *  until this action has finish.
     *
     */
    private void disableImageButton_Control( int scan_upload_mode ){
        // SCAN_MODE shows the scanning image. Any other mode shows the progress views.
        btnBottom.setEnabled(false);
        btnBottom.setBackgroundResource( R.drawable.main_btnf );
        if( scan_upload_mode == SCAN_MODE )
        {
            imageViewStatus.setImageDrawable(getDrawable(R.drawable.main_img_scan00start));
            btnBottom.setText("Search");
        }
        else{
            imageViewStatus.setVisibility( View.INVISIBLE );
            textView_UploadProgressRate.setVisibility( View.VISIBLE );
            progressBar_UploadProgressRate.setVisibility( View.VISIBLE );
            imageViewWarn.setVisibility( View.VISIBLE );
            btnBottom.setText("Download & Update");
        }
    }


    /*
     *
     *  This function will make it can click the Scan or Upload
     *  when this action has done.
     *
     *  It will change the Screen display which you have made
     *  and fresh the Button String which you have did.
     *
     */
    private void enableImageButton_Control( int scan_upload_mode ){
        // Any mode besides SCAN_MODE and SUCCESS_MODE shows the upload image and leaves the
        // progress views as they are.
        btnBottom.setEnabled(true);
        btnBottom.setBackgroundResource( R.drawable.main_btn );
        if( scan_upload_mode == SCAN_MODE )
        {
            imageViewStatus.setVisibility( View.VISIBLE );
            textView_UploadProgressRate.setVisibility( View.INVISIBLE );
            progressBar_UploadProgressRate.setVisibility( View.INVISIBLE );
            imageViewWarn.setVisibility( View.INVISIBLE );
            imageViewStatus.setImageDrawable( getDrawable(R.drawable.main_img_scan) );
            btnBottom.setText("Search");
        }else if( scan_upload_mode == SUCCESS_MODE )
        {
            imageViewStatus.setVisibility( View.VISIBLE );
            textView_UploadProgressRate.setVisibility( View.INVISIBLE );
            progressBar_UploadProgressRate.setVisibility( View.INVISIBLE );
            imageViewWarn.setVisibility( View.INVISIBLE );
            imageViewStatus.setImageDrawable( getDrawable(R.drawable.main_img_success) );
            btnBottom.setText("Done");
        }else{
            imageViewStatus.setImageDrawable(getDrawable(R.drawable.main_img_upload));
            btnBottom.setText("Download & Update");
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
    }


    /*
     *
     *  This function will simplify the popup message to the User
     *
     *  @parm msg the message text
     *
     *  @return void
     *
     */
    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /*
     *
     *  This function will scan the Target BLE Remote HID device
     *
     *  In scan mode it binds the service and scans for the Target in Pair Mode
     *  Otherwise it scans for the Target in DFU Mode
     *
     */
    private void scanPeripheralDevices() {
        try {
            // The scanner is fetched once and reused for every later scan.
            if( hBluetoothLeScanner == null ) {
                hBluetoothLeScanner = hBluetoothAdapter.getBluetoothLeScanner();
            }
            // Only the pair-mode path binds the service and starts a timer. The other path relies
            // on the caller having started the DFU Mode2 timer first.
            if( isScanMode == true ) {
                btLeService_Init();
                startTimer_Search_Pair_Mode();
                hBluetoothLeScanner.startScan( mScanCallback_PairMode );
            } else {
                hBluetoothLeScanner.startScan( mScanCallback_DFUMode2 );
            }
        }catch(Exception e){}
    }


    /*
     *
     *  This function will be register the Service and the connection
     *
     */
    private void btLeService_Init(){
        // This binds the service and listens for its GATT actions. Every pair-mode search calls it
        // again, so the receiver is unregistered first to be registered only once.
        Intent intent                                      = new Intent(this , BluetoothLeService.class);
        bindService( intent , peripheralServiceConnection , BIND_AUTO_CREATE );
        LocalBroadcastManager.getInstance(this).unregisterReceiver( peripheralStatusChangeReceiver );
        LocalBroadcastManager.getInstance(this).registerReceiver( peripheralStatusChangeReceiver , makeGattUpdateIntentFilter() );
    }


    /**
     * Keep this list matched with the branches in peripheralStatusChangeReceiver. Actions not
     * listed here never reach it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter                    = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED_FINAL);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.DEVICE_DOES_NOT_SUPPORT);
        return intentFilter;
    }


    /*
     *
     *  This function starts the DFU service which uploads the bundled firmware to the Target Device.
     *
     *  @parm device is Target Device
     *  @parm keepBond whether the bond is kept after the update
     *  @parm forceDfu whether DFU Mode is forced
     *  @parm packetReceiptNotificationEnabled whether packet receipt notifications are enabled
     *  @parm numberOfPackets the packet receipt notifications value
     *  @parm deviceAddress no use
     *
     */
    private void startDFU(BluetoothDevice device, boolean keepBond, boolean forceDfu, boolean packetReceiptNotificationEnabled, int numberOfPackets, String deviceAddress) {
        // deviceAddress is not used. The address and name come from device.
        final DfuServiceInitiator starter                  = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(keepBond)
                .setForceDfu(forceDfu)
                .setPacketsReceiptNotificationsEnabled(packetReceiptNotificationEnabled)
                .setPacketsReceiptNotificationsValue(numberOfPackets);

        // The firmware sent is always the bundled raw resource v080.
        starter.setZip( R.raw.v080 );

        starter.start( this , DFUService.class);
    }


    /*
     *
     *  This function is related to the Timer , counting in 1 second steps up to TIMER_COUNT_SEARCH_PAIR_MODE.
     *  The target user to search the Target Device.
     *
     */
    private void startTimer_Search_Pair_Mode(){
        // The count is reset before posting, so a restart always gives the full period. The stop
        // methods remove the pending tick and reset the count too.
        count_Search_Pair_Mode                             = 0;
        handler_Search_Pair_Mode.postDelayed( doAddTimerCount_PairMode , 1000 );
    }
    private void stopTimer_Search_Pair_Mode(){
        handler_Search_Pair_Mode.removeCallbacks( doAddTimerCount_PairMode );
        count_Search_Pair_Mode                             = 0;
    }


    /*
     *
     *  This function is related to the Timer , counting in 1 second steps up to TIMER_COUNT_SEARCH_DFU_MODE1.
     *  The target user using to search the Target Device in the first.
     *
     */
    private void startTimer_Search_DFU_Mode1(){
        count_Search_DFU_Mode1                             = 0;
        handler_Search_DFU_Mode1.postDelayed( doAddTimerCount_DFUMode1 , 1000 );
    }
    private void stopTimer_Search_DFU_Mode1(){
        handler_Search_DFU_Mode1.removeCallbacks( doAddTimerCount_DFUMode1 );
        count_Search_DFU_Mode1                             = 0;
    }


    /*
     *
     *  This function is related to the Timer , counting in 1 second steps up to TIMER_COUNT_SEARCH_DFU_MODE2.
     *  The target user using to search the Target Device in the second.
     *
     */
    private void startTimer_Search_DFU_Mode2(){
        count_Search_DFU_Mode2                             = 0;
        handler_Search_DFU_Mode2.postDelayed( doAddTimerCount_DFUMode2 , 1000 );
    }
    private void stopTimer_Search_DFU_Mode2(){
        handler_Search_DFU_Mode2.removeCallbacks( doAddTimerCount_DFUMode2 );
        count_Search_DFU_Mode2                             = 0;
    }


    /*
     *
     *  This function is related to the Timer , counting in 1 second steps up to COUNT_SUCCESSTIMER.
     *  The target user using to confirm that update operation has complete.
     *
     */
    private void start_SuccessTimer(){
        count_Success                                      = 0;
        handler_SuccessTimer.postDelayed( doAddSuccessTimerCount , 1000 );
    }
    private void stop_SuccessTimer(){
        handler_SuccessTimer.removeCallbacks( doAddSuccessTimerCount );
        count_Success                                      = 0;
    }
}
