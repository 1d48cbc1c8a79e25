/*
 * Runs the SOS flow started by an SOS widget tap. It reads the widget's stored target and system
 * ids, shows a countdown the user can cancel, and when the countdown ends starts SendSosRequest
 * with the ids and any last known GPS location. SosStatusReceiver takes the service's broadcast,
 * and ShowErrorAndExit shows the outcome as a toast before finishing two seconds later.
 * antifreezeTimer starts together with the request; if no broadcast arrives within ten seconds, it
 * stops the service and reports a timeout. Separately, when fine location is granted, a one-shot
 * current location is handed to SendCoordinates through WorkManager.
 */
package lt.lanlelin.protegus2.sos_widget;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.services.SendCoordinates;

public class SosActionActivity extends Activity {
    /**
     * Set in onCreate; the timers, the receiver and the delayed finish use it instead of this.
     */
    private Activity thisActivity = null;
    static final String TAG = "SOS_ACTION_ACTIVITY";
    static final boolean D = false;
    private int widgetId;
    private int itemId;
    private int systemId;
    private CountDownTimer sosTimer;
    /**
     * Built when the countdown finishes; antifreezeTimer passes it to stopService on timeout.
     */
    private Intent sendSosIntent = null;
    /**
     * Set by SosStatusReceiver when any answer arrives; antifreezeTimer reads it to tell a timeout
     * from an answered request.
     */
    private boolean sosRequestComplete = false;
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * True when fine location is granted or the platform predates runtime permissions; it gates
     * the last known GPS lookup before sending.
     */
    private boolean withLocation = false;
    private Location lastLocation;
    SosStatusReceiver receiver;


    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_action);
        thisActivity = this;

        // Registered before any request can start, so the service's answer has a listener;
        // onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("lt.lanlelin.protegus2.sos.widget");
        receiver = new SosStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Intent i = getIntent();

        // Below Android M, permissions are granted at install, so the operation starts at once;
        // otherwise it waits for the permission answer when fine location is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                withLocation = true;
                HandleOperation(i);
            } else {
                String[] permArray = new String[1];
                permArray[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                requestPermissions(permArray, Constants.RequestCodes.PERMISSION_FINE_LOCATION);
            }
        } else {
            withLocation = true;
            HandleOperation(i);
        }
    }

    /**
     * The SOS flow goes ahead whether or not the permission was granted; a refusal only leaves out
     * the location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode == Constants.RequestCodes.PERMISSION_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                withLocation = true;
            } else {
                withLocation = false;
            }
            HandleOperation(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown here keeps onFinish from starting a request after the activity
        // is gone.
        if (sosTimer != null) { sosTimer.cancel(); }
        LocalBroadcastManager.getInstance(thisActivity).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A widget tap while this activity is running restarts the flow with the new intent's
        // widget id.
        HandleOperation(intent);
    }

    private void HandleOperation(Intent i){
        widgetId = i.getIntExtra("androidWidgetidExtra", 0);
        // This is the per-widget preferences file that SosWidget also reads and clears in
        // onDeleted; for example, widget 42 reads "lt.lanlelin.protegus2.widget.42".
        String name = "lt.lanlelin.protegus2.widget."+widgetId;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        itemId = preferences.getInt("targetIdExtra",0);
        // A widget with no stored target returns here without a countdown or a message.
        if (itemId == 0){
            DoLog("Preference ID = 0");
            return;
        }
        systemId = preferences.getInt("systemIdExtra", 0);
        if (systemId == 0){
            DoLog("System ID = 0");
            ShowErrorAndExit("ERROR: System undefined");
            return;
        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.getApplicationContext());

        // The permission is checked again because HandleOperation also runs after a refused
        // request and from onNewIntent; a null location enqueues no work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(this, location -> {
                        if (location != null) {
                            // Type 0, the coordinates and the system id go to SendCoordinates as
                            // input data, and WorkManager runs it outside this activity's
                            // lifetime.
                            OneTimeWorkRequest locationWork = new OneTimeWorkRequest.Builder(SendCoordinates.class)
                                    .setInputData(
                                            new Data.Builder()
                                                    .putInt("type",0)
                                                    .putDouble("lastLocationLatitude", location.getLatitude())
                                                    .putDouble("lastLocationLongitude", location.getLongitude())
                                                    .putInt("systemId", systemId)
                                                    .build()
                                    )
                                    .build();
                            WorkManager.getInstance(getApplicationContext()).enqueue(locationWork);
                        }
                    });
        }

        int sosTimerSeconds = getApplicationContext().getResources().getInteger(R.integer.sos_timer_max);

        final ProgressBar pb = findViewById(R.id.sosTimerProgress);
        pb.setProgress(sosTimerSeconds);
        // The bar's tag holds the next value to display: each tick shows it and lowers it by one,
        // so with 10 seconds the ticks show 10, 9, 8 and so on.
        pb.setTag(sosTimerSeconds);

        TextView tv = findViewById(R.id.timerSeconds);
        tv.setText(String.valueOf(sosTimerSeconds));

        tv = findViewById(R.id.timerSecondLabel);
        tv.setText(Settings.getTranslation("configurators.labels.secondsShort"));

        tv = findViewById(R.id.sosAfter);
        tv.setText(Settings.getTranslation("systems.labels.sosTimerInfo")+" ");

        Button b = findViewById(R.id.cancelSosBtn);
        b.setText(Settings.getTranslation("general.cancel"));
        b.setOnClickListener(cancelClick);

        // A countdown that is still running is replaced, so only one SOS is sent.
        if (sosTimer != null) { sosTimer.cancel(); }
        // Ticks every second for sosTimerSeconds seconds; the seconds are multiplied as a long, so
        // a large resource value cannot overflow int.
        sosTimer = new CountDownTimer(sosTimerSeconds*1000L, 1000) {
            @Override
            public void onTick(long l) {
                final ProgressBar pb = thisActivity.findViewById(R.id.sosTimerProgress);
                int newProgress = (int) pb.getTag();
                pb.setProgress(newProgress);
                pb.setTag(newProgress-1);
                TextView tv = thisActivity.findViewById(R.id.timerSeconds);
                tv.setText(String.valueOf(newProgress));
            }

            @Override
            public void onFinish() {
                // The ten second timeout starts before the request, so a service that never
                // answers still ends this screen.
                antifreezeTimer.start();

                // The last known GPS fix is read only when location is allowed. On M and later
                // without permission, lastLocation keeps its earlier value, which starts as null.
                if(withLocation && locationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            SosActionActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                }
                // The countdown views and the cancel button are hidden, so the request cannot be
                // cancelled once it is being sent.
                thisActivity.findViewById(R.id.sosTimerProgress).setVisibility(View.GONE);
                thisActivity.findViewById(R.id.sosTimerProgressInfinite).setVisibility(View.VISIBLE);
                thisActivity.findViewById(R.id.timerSecondLabel).setVisibility(View.GONE);
                thisActivity.findViewById(R.id.timerSeconds).setVisibility(View.GONE);
                ((TextView) thisActivity.findViewById(R.id.sosAfter)).setText(Settings.getTranslation("general.sending"));
                thisActivity.findViewById(R.id.cancelSosBtn).setVisibility(View.GONE);
                sendSosIntent = new Intent(getApplicationContext(), SendSosRequest.class);
                sendSosIntent.setAction("sos");
                sendSosIntent.putExtra("androidWidgetidExtra", widgetId);
                sendSosIntent.putExtra("targetIdExtra", itemId);
                sendSosIntent.putExtra("systemIdExtra", systemId);
                // Without a location, these extras are left out and SendSosRequest uses its -400
                // defaults.
                if(lastLocation!=null) {
                    sendSosIntent.putExtra("lastLocationLongitude", lastLocation.getLongitude());
                    sendSosIntent.putExtra("lastLocationLatitude", lastLocation.getLatitude());
                }
                getApplicationContext().startService(sendSosIntent);
            }
        }.start();

    }

    /**
     * Listener for receiving the SOS request status broadcast.
     */
    private class SosStatusReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other or missing action returns before the receiver is removed, so the receiver
            // keeps listening.
            String intentAction = intent.getAction();
            if(intentAction == null){
                return;
            }
            switch (intentAction){
                case "lt.lanlelin.protegus2.sos.widget":
                    break;

                default:
                    return;
            }

            // The first answer ends listening and the timeout, and marks the request complete so
            // antifreezeTimer will not report a timeout.
            LocalBroadcastManager.getInstance(thisActivity).unregisterReceiver(receiver);
            antifreezeTimer.cancel();
            sosRequestComplete = true;

            // Extras are checked in this order: server error text, connection error, then request
            // error with its code; a broadcast with none of them is taken as a sent SOS.
            if(intent.hasExtra("errorExtra")){
                ShowErrorAndExit(intent.getStringExtra("errorExtra"));
                return;
            }
            if(intent.hasExtra("connectionErrorExtra")){
                ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.connectionErrorTryAgain"));
                return;
            }
            if(intent.hasExtra("requestErrorExtra")){
                ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.requestError") +" "+intent.getStringExtra("requestErrorExtra"));
                return;
            }

            ShowErrorAndExit(Settings.getTranslation("systems.labels.sosSentOk"));
        }
    }

    /**
     * Started only when the countdown finishes; onTick does nothing, and only the end after ten
     * seconds matters.
     */
    private final CountDownTimer antifreezeTimer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Without an answer, the service is stopped and a timeout is shown; the receiver is
            // removed either way, so a late answer is ignored.
            if (!sosRequestComplete){
                if(sendSosIntent != null) {
                    getApplicationContext().stopService(sendSosIntent);
                    ShowErrorAndExit("TimeOut");
                }
            }
            LocalBroadcastManager.getInstance(thisActivity).unregisterReceiver(receiver);
            DoLog("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
        }
    };

    /**
     * Used for successes as well as errors: the toast shows the given text, and the activity
     * finishes two seconds later.
     */
    private void ShowErrorAndExit(String translatedError){
        Context context =getApplicationContext();
        Toast toast = Toast.makeText(context, translatedError, Toast.LENGTH_LONG);
        toast.show();

        new Handler().postDelayed(() -> thisActivity.finish(), 2000);
    }


    /**
     * Cancelling before the countdown ends means onFinish never runs, so no SOS request or timeout
     * starts; coordinates already queued for SendCoordinates are not withdrawn.
     */
    private final View.OnClickListener cancelClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            sosTimer.cancel();
            finish();
        }
    };




    private static void DoLog(String str){
        if(D){
            Log.e(TAG, str);
        }
    }
}
