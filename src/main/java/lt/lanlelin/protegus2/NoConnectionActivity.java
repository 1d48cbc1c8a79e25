/*
 * Shows a full-screen no-connection notice that closes after a successful connection check or when
 * the user backs out of the app. onCreate and onNewIntent read the url to load and the error text
 * from the intent, and at once set the result to RESULT_OK with action "open" and that url. Retry
 * starts the CheckConnection service with that url, and checkConnectionReceiver hears the outcome
 * on the local result_CONNECTION broadcast. A failed check brings the button back and a successful
 * one finishes the screen. The contact link mails the last error with WiFi and mobile data states,
 * and two quick Back presses close the app.
 */
package lt.lanlelin.protegus2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Date;

import lt.lanlelin.protegus2.requests.services.CheckConnection;

public class NoConnectionActivity extends Activity {

    private String urlToPassThrough = "";
    private String lastError = "";
    /**
     * Refers to this activity until a successful check, when it is set to null just before finish.
     */
    private Activity me = this;
    private Date backClickedAt = null;
    /**
     * Becomes true on the first Back press and never goes back to false; the age of backClickedAt
     * decides whether a later press closes the app.
     */
    private boolean backClickCounter = false;
    private checkConnectionReceiver receiver;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        setTitle(Settings.getTranslation(Constants.Translations.NO_CONNECTION_TITLE));
        TextView errorTitle = findViewById(R.id.noConnErrorTitleLab);
        errorTitle.setText(Settings.getTranslation(Constants.Translations.ERROR));
        TextView checkConnectionTxt = findViewById(R.id.checkConnectionLab);
        checkConnectionTxt.setText(Settings.getTranslation(Constants.Translations.CHECK_CONNECTION_TEXT));
        TextView contactEmail = findViewById(R.id.contact_email);
        contactEmail.setPaintFlags(contactEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView contactText = findViewById(R.id.contact_email_text);

        contactText.setText(Settings.getTranslation(Constants.Translations.CONTACT_US));
        // Hides both system bars and uses immersive sticky mode, so a swipe only shows the bars
        // for a while instead of keeping them visible.
        int uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // On Android 14 and later, asks for USE_FULL_SCREEN_INTENT if it is missing, and always
        // drops the two FULLSCREEN flags there, so the status bar is not hidden, whether or not
        // the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT},
                        Constants.RequestCodes.PERMISSION_FULL_SCREEN);
            }
            uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        // When the status bar becomes visible (FULLSCREEN bit clear), waits and then reapplies the
        // hiding flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // Interval equal to the total makes this a single 3 second delay; onTick does
                // nothing and all the work is in onFinish.
                new CountDownTimer(3000, 3000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Context context = getApplicationContext();

                        // Calculate ui flags to use
                        int calculatedUiFlags;

                        // Unlike onCreate, this checks the permission on every run, so once
                        // USE_FULL_SCREEN_INTENT is granted the full set of flags, including
                        // FULLSCREEN, is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE // Android 14+
                                && context.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                            calculatedUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        } else {
                            calculatedUiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }
                        getWindow().getDecorView().setSystemUiVisibility(calculatedUiFlags);
                    }
                }.start();
            }
        });
        // The receiver stays registered after a failed check so later retries are still heard. It
        // unregisters itself on success, or when the screen is destroyed.
        IntentFilter filter = new IntentFilter(Constants.Broadcasts.result_CONNECTION);
        receiver = new checkConnectionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Button retryBtn = findViewById(R.id.retryBtn);
        retryBtn.setText(Settings.getTranslation(Constants.Translations.RETRY));
        // Hiding the button prevents a second check from starting while one is running; the
        // receiver shows it again only on failure.
        retryBtn.setOnClickListener(view -> {
            retryBtn.setVisibility(View.GONE);
            Intent checkConnection = new Intent(getApplicationContext(), CheckConnection.class);
            checkConnection.putExtra(Constants.Extras.urlToLoad, urlToPassThrough);
            checkConnection.setAction("open");
            CheckConnection.Start(checkConnection, getApplicationContext());
        });

        Intent intent = getIntent();
        // Null if the intent carries no url, in which case null is what gets passed back and
        // passed on.
        urlToPassThrough = intent.getStringExtra(Constants.Extras.urlToLoad);
        Intent redirectIntent = new Intent();
        redirectIntent.setAction("open");
        redirectIntent.putExtra(Constants.Extras.urlToLoad, urlToPassThrough);
        // Set right away so that any finish of this screen returns RESULT_OK with action "open"
        // and the url; only the double-Back exit replaces it with RESULT_CANCELED.
        setResult(Activity.RESULT_OK, redirectIntent);
        lastError = intent.getStringExtra("error");
        // Builds an email body of blank lines and a separator, then the last error, then WiFi and
        // mobile data states. A null lastError is appended as the text "null".
        contactEmail.setOnClickListener(view -> {
            String errorInfo = "\n\n\n\n*******************************************";
            errorInfo += "\n" + lastError;
            errorInfo += "\n";
            // The manager checks come first so the email can tell a missing system service apart
            // from a radio that is simply off.
            if (wifiManagerAvailable()) {
                errorInfo += "\nWiFi: " + (checkWifi() ? "ON" : "OFF");
            } else {
                errorInfo += "\nWiFi: Manager not available";
            }
            if (telephonyManagerAvailable()) {
                errorInfo += "\nMobile Data: " + (checkMobileData() ? "ON" : "OFF or SIM not ready");
            } else {
                errorInfo += "\nMobile Data: Manager not available";
            }
            errorInfo += "\n*******************************************";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)}); // recipients
            emailIntent.putExtra(Intent.EXTRA_TEXT, errorInfo);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Settings.getTranslation(Constants.Translations.NO_CONNECTION_EMAIL_SUBJECT));

            // A chooser lets the user pick the mail app instead of relying on a default handler.
            startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        urlToPassThrough = intent.getStringExtra(Constants.Extras.urlToLoad);
        Intent redirectIntent = new Intent();
        redirectIntent.setAction("open");
        redirectIntent.putExtra(Constants.Extras.urlToLoad, urlToPassThrough);
        me.setResult(Activity.RESULT_OK, redirectIntent);
        lastError = intent.getStringExtra("error");
    }


    @Override
    protected void onDestroy() {
        // After a successful check the receiver has already unregistered itself;
        // LocalBroadcastManager ignores a second unregister of the same receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private boolean wifiManagerAvailable() {
        Context ctx = getApplicationContext();
        Object ms = ctx.getSystemService(Context.WIFI_SERVICE);
        return ms != null;
    }

    private boolean checkWifi() {
        Context ctx = getApplicationContext();
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    private boolean telephonyManagerAvailable() {
        Context ctx = getApplicationContext();
        Object ms = ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return ms != null;
    }

    /**
     * Reports ON only when the SIM is ready and the data state is anything other than
     * DATA_DISCONNECTED, so connecting or suspended data also counts as ON.
     */
    private boolean checkMobileData() {
        Context ctx = getApplicationContext();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false;
        return (tm.getSimState() == TelephonyManager.SIM_STATE_READY) && (tm.getDataState() != TelephonyManager.DATA_DISCONNECTED);
    }

    @Override
    public void onBackPressed() {
        // The first press records the time and shows the close-app hint. A second press sooner
        // than back_timeout_milliseconds after it closes every activity in the task with
        // RESULT_CANCELED. A later press restarts the wait and shows the hint again.
        Date now = Calendar.getInstance().getTime();
        long MS = 0;
        if (backClickedAt != null)
            MS = now.getTime() - backClickedAt.getTime();
        if (backClickCounter) {
            // E.g. presses 1500 ms apart close the app only when the resource value is greater
            // than 1500.
            if (MS < getApplicationContext().getResources().getInteger(R.integer.back_timeout_milliseconds)) {
                setResult(RESULT_CANCELED);
                finishAffinity();
                return;
            }
        }
        backClickCounter = true;
        backClickedAt = now;
        showMessage(Settings.getTranslation(Constants.Translations.CLOSE_APP), Gravity.BOTTOM);
    }


    /**
     * Shows a long toast with the app's own layout and icon. A non-positive alignment falls back
     * to Gravity.TOP, and the given alignment is combined with CENTER and a 20 pixel vertical
     * offset.
     */
    public void showMessage(String text, int alignment) {
        if (alignment <= 0) alignment = Gravity.TOP;
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.protegus_toast, findViewById(R.id.toast_layout_root));
        ImageView image = layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.white_notif_icon);
        TextView textView = layout.findViewById(R.id.text);
        textView.setText(text);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(alignment | Gravity.CENTER, 0, 20);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Inner class so it can reach the retry button, urlToPassThrough and finish() of the enclosing
     * activity.
     */
    private class checkConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores broadcasts with no action or with any action other than result_CONNECTION.
            if (action == null) return;
            if (!action.contentEquals(Constants.Broadcasts.result_CONNECTION)) return;
            // The flag is read under the plain key "success", not Constants.Extras.SUCCESS, so the
            // sender must use that exact key; a missing flag counts as failure.
            boolean success = intent.getBooleanExtra("success", false);
            if (!success) {
                Button retryBtn = findViewById(R.id.retryBtn);
                retryBtn.setText(Settings.getTranslation(Constants.Translations.RETRY));
                retryBtn.setVisibility(View.VISIBLE);
            } else {
                // Unregisters before finishing so that no later result reaches a closing activity.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
                runOnUiThread(() -> {
                    Intent redirectIntent = new Intent();
                    redirectIntent.putExtra(Constants.Extras.urlToLoad, urlToPassThrough);
                    redirectIntent.setAction("open");
                    me.setResult(Activity.RESULT_OK, redirectIntent);
                    me = null;
                    finish();
                });
            }
        }
    }
}
