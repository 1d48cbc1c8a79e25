/*
 * Lets the user pick one output from a list fetched by the GetOutputList service and bind it to a
 * new SwitchWidget instance. onCreate sets up the views and reads the widget id from the launching
 * intent. It then registers SwitchListReceiver for a local broadcast, starts a ten-second timer
 * and starts the service. The receiver shows either the login panel or one row per output that no
 * other active switch widget already uses. Tapping a row stores the choice in that widget's own
 * preferences file with the active flag false. The add button sets the flag true, asks
 * SwitchWidget to draw itself and returns RESULT_OK.
 */
package lt.lanlelin.protegus2;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import lt.lanlelin.protegus2.services.GetOutputList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Lets the inner receiver reach this activity's views and context; it is assigned in onCreate
     * before the receiver is registered.
     */
    private AppCompatActivity thisActivity;

    /**
     * Holds only the RadioButton of each built row, not the rows themselves. Only these radios
     * carry the state, name and icon tags that itemSelect passes to saveSelection.
     */
    private final ArrayList<View> radios = new ArrayList<>();
    private SwitchListReceiver receiver;

    /**
     * The service intent started most recently, kept so the timer can stop that same service.
     * listReceived is set by the receiver and tells the timer that a reply already came.
     */
    private Intent getStatus = null;
    private boolean listReceived = false;

    /**
     * Watchdog for the service reply; the receiver cancels it and sets it to null.
     */
    private CountDownTimer antifreeze = null;

    /**
     * Every clickable view of every row uses this listener, and each of those views has an
     * Output_ID tag. The radio with the same id is checked and all others are unchecked. Example:
     * tapping the name label of output 7 checks the radio tagged 7, saves that radio's tags and
     * enables the add button.
     */
    final View.OnClickListener itemSelect = view -> {
        try {
            int switchID = (int)view.getTag(R.id.Output_ID);
            for (int i = 0; i < radios.size(); i++) {
                View itemView = radios.get(i);

                // The cast holds because only RadioButton instances are ever added to radios.
                Checkable radio = (Checkable) itemView;

                int outputId = (int)itemView.getTag(R.id.Output_ID);
                if (switchID == outputId) {
                    radio.setChecked(true);
                    // The tags are read from the radio, not from the tapped view, because only the
                    // radio carries the state, name and icon tags.
                    saveSelection(outputId,
                            (boolean)itemView.getTag(R.id.Pgm_State),
                            (String)itemView.getTag(R.id.Switch_Name),
                            (String)itemView.getTag(R.id.Icon_Number));
                    Button btn = findViewById(R.id.add_button);
                    if (!btn.isEnabled())
                        btn.setEnabled(true);
                } else
                    radio.setChecked(false);
            }
        } catch (Exception ex) {
            // An exception without a message is dropped silently; any other shows its message in a
            // toast.
            if (ex.getMessage() != null)
                Toast.makeText(getApplicationContext(), "Klaida: " + ex.getMessage(),
                        Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launcher's extra; the preferences file
     * name and the result are both keyed on it.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * saveSelection stores the choice with the active flag false, and the flag becomes true only
     * here, when a nonzero target id was saved. A widget whose setup was cancelled therefore never
     * marks its output as busy in the receiver's scan.
     */
    final View.OnClickListener addWidgetButtonClick = view -> {

        SharedPreferences widgetData = getSharedPreferences("lt.lanlelin.protegus2.widget." + mAppWidgetId , AppCompatActivity.MODE_PRIVATE);
        int targetId = widgetData.getInt("targetIdExtra", 0);
        if (targetId != 0) {
            SharedPreferences.Editor editor = widgetData.edit();
            editor.putBoolean("widgetIdActiveExtra", true);
            editor.apply();
        }

        // push widget.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is drawn before returning because the configuring activity has to push the
        // widget's first update itself.
        SwitchWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

        // RESULT_OK with the widget id tells the host to keep the widget. onCreate set
        // RESULT_CANCELED, so every other exit discards it.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        resultValue.setAction("result");
        setResult(RESULT_OK, resultValue);
        finish();
    };

    /**
     * Writes every key on each call, so only the last tapped output is kept. The type string is
     * what the receiver's busy scan checks to recognise switch widgets.
     */
    private void saveSelection(int itemId, boolean pgmState, String pgmName, String pgmIcon) {
        SharedPreferences widgetData = getSharedPreferences("lt.lanlelin.protegus2.widget." + mAppWidgetId, AppCompatActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetData.edit();
        editor.putBoolean("widgetIdActiveExtra", false);
        editor.putInt("targetIdExtra", itemId);
        editor.putBoolean("pgmStateExtra", pgmState);
        editor.putString("targetNameExtra", pgmName);
        editor.putString("widgetIconIdExtra", pgmIcon);
        editor.putString("widgetTypeExtra","outputWidgetType");
        editor.apply();
    }

    /**
     * Attached only to the failure label shown after a timeout. It puts the screen back into the
     * loading state, restarts the watchdog and requests the list again, the same steps as the end
     * of onCreate.
     */
    private final View.OnClickListener retry = view -> {
        TextView failureLab = findViewById(R.id.failureLab);
        failureLab.setVisibility(View.GONE);
        TextView loadingMessage = findViewById(R.id.loadingMessage);
        loadingMessage.setVisibility(View.VISIBLE);
        LinearLayout loginContainer = findViewById(R.id.loginContainer);
        loginContainer.setVisibility(View.GONE);
        ScrollView pgmListContainer = findViewById(R.id.pgmListContainer);
        pgmListContainer.setVisibility(View.GONE);
        antifreeze.start();
        DoLog("ANTIFREEZE: pradedamas pakartotinis laukimas");
        getStatus = new Intent(getApplicationContext(), GetOutputList.class);
        getStatus.setAction("get");
        getApplicationContext().startService(getStatus);
    };

    /**
     * Opens FullscreenActivity for login in a new task and closes this screen; the result stays
     * RESULT_CANCELED, so no widget is created.
     */
    private final View.OnClickListener doLogin = view -> {
        Intent openFront = new Intent(getApplicationContext(), FullscreenActivity.class);
        openFront.setAction("open");
        openFront.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(openFront);
        finish();
    };

    private final View.OnClickListener cancelClick = view -> finish();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // Set before any early exit, so finishing for an invalid id, a cancel or a login also
        // cancels the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.switch_widget_configure);
        thisActivity = this;
        LinearLayout buttonLayout = findViewById(R.id.buttonLayout);
        int paddingBottom = buttonLayout.getPaddingBottom();
        // On newer API levels, pads the button row by the system bar or keyboard height on top of
        // its layout padding. paddingBottom is captured once, so repeated inset passes do not add
        // up. Example: 16 px layout padding plus a 48 px bar gives 64 px on every pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(buttonLayout, (v, insets) -> {
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), paddingBottom + sysBars.bottom);
                return insets;
            });
        }
        // The receiver is registered before the service starts so a fast reply is not missed.
        IntentFilter filter = new IntentFilter("lt.lanlelin.protegus2.pgmListResult");
        receiver = new SwitchListReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        Button addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(addWidgetButtonClick);
        // Stays disabled until itemSelect saves a choice, so the add button cannot run without a
        // target.
        addButton.setEnabled(false);
        addButton.setText(Settings.getTranslation("mobileapp.buttons.addWidget"));
        TextView loadingMessage = findViewById(R.id.loadingMessage);
        loadingMessage.setText(Settings.getTranslation("mobileapp.statuses.loadingSwitches"));
        TextView mainTitle = findViewById(R.id.widgetConfigHeader);
        mainTitle.setText(Settings.getTranslation("mobileapp.titles.switchWidgetConfigurationHeader"));
        TextView failureLab = findViewById(R.id.failureLab);
        failureLab.setOnClickListener(retry);
        failureLab.setText(Settings.getTranslation("mobileapp.errors.switchListFailed"));
        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(doLogin);
        loginBtn.setText(Settings.getTranslation("mobileapp.buttons.logIn"));
        TextView mustLoginLab = findViewById(R.id.mustLoginLab);
        mustLoginLab.setText(Settings.getTranslation("mobileapp.errors.notLoggedIn"));
        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setText(Settings.getTranslation("general.cancel"));
        cancelButton.setOnClickListener(cancelClick);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id nothing can be keyed, so the activity exits with RESULT_CANCELED
        // before the timer or the service is started.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Only onFinish does anything. After 10 s without a reply it stops the service and shows
        // the tappable failure label instead of the loading text.
        antifreeze = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // listReceived guards against a reply that arrives just as the timer finishes.
                if (!listReceived && getStatus != null) {
                    getApplicationContext().stopService(getStatus);
                    TextView failureLab = findViewById(R.id.failureLab);
                    failureLab.setVisibility(View.VISIBLE);
                    TextView loadingMessage = findViewById(R.id.loadingMessage);
                    loadingMessage.setVisibility(View.GONE);
                    LinearLayout loginContainer = findViewById(R.id.loginContainer);
                    loginContainer.setVisibility(View.GONE);
                    ScrollView pgmListContainer = findViewById(R.id.pgmListContainer);
                    pgmListContainer.setVisibility(View.GONE);
                }
                DoLog("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };
        // The timer starts before the request, so the whole round trip counts toward the 10 s.
        antifreeze.start();
        DoLog("ANTIFREEZE: pradedamas laukimas");
        getStatus = new Intent(getApplicationContext(), GetOutputList.class);
        getStatus.setAction("get");
        getApplicationContext().startService(getStatus);
    }

    private void DoLog(String message) {
        if (message == null)
            return;
        Log.d("SwitchWidget", message);
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result. Example: 50 dp at
     * density 2.0 gives 100 px, and at density 1.5 gives 75 px.
     */
    private int DipToPx(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }


    @Override
    protected void onDestroy() {
        // Removes the receiver and cancels the watchdog so neither fires into a destroyed
        // activity.
        if (receiver != null) { LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver); }
        if (antifreeze != null) { antifreeze.cancel(); }
        super.onDestroy();
    }

    /**
     * Handles the service reply: it either shows the login panel or builds the list of selectable
     * outputs.
     */
    private class SwitchListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (!action.contentEquals("lt.lanlelin.protegus2.pgmListResult"))
                return;
            // The receiver is unregistered on the first matching broadcast, so only one list is
            // ever rendered.
            LocalBroadcastManager.getInstance(thisActivity).unregisterReceiver(receiver);
            listReceived = true;
            if (antifreeze != null) {
                DoLog("ANTIFREEZE: Nutrauktas");
                antifreeze.cancel();
                antifreeze = null;
            }
            DoLog("Broadcast received.");
            try {
                LinearLayout mainLayout = thisActivity.findViewById(R.id.contentLayout);
                TextView loadingMessage = findViewById(R.id.loadingMessage);
                loadingMessage.setVisibility(View.GONE);
                TextView failureLab = findViewById(R.id.failureLab);
                failureLab.setVisibility(View.GONE);
                LinearLayout loginContainer = findViewById(R.id.loginContainer);
                // Only the presence of this extra is checked; its value is not read.
                if (intent.hasExtra("error_not_logged_inExtra")) {
                    loginContainer.setVisibility(View.VISIBLE);
                } else {
                    loginContainer.setVisibility(View.GONE);
                    ScrollView pgmListContainer = findViewById(R.id.pgmListContainer);
                    pgmListContainer.setVisibility(View.VISIBLE);
                    // A missing or malformed list throws. The exception is only logged, so the
                    // list container stays visible but empty.
                    JSONArray pgmList = new JSONArray(intent.getStringExtra("list"));
                    int itemSize = DipToPx(50);
                    int itemMargin = DipToPx(10);
                    int itemPadding = DipToPx(5);
                    int borderHeight = DipToPx(1);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    // Collects outputs already used by other switch widgets. This new widget also
                    // appears in ids, but its active flag is still false, so it is skipped.
                    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), SwitchWidget.class));
                    ArrayList<Integer> busyOutputIds = new ArrayList<>();
                    for (int id : ids) {
                        SharedPreferences widgetData = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus2.widget." + id, AppCompatActivity.MODE_PRIVATE);
                        Map<String, ?> allEntries = widgetData.getAll();
                        // A file with no entries belongs to a widget that was never configured.
                        if (allEntries.size() == 0) {
                            continue;
                        }
                        String wdgType = widgetData.getString("widgetTypeExtra", "");
                        if (wdgType.contentEquals(""))
                            continue;
                        if (!wdgType.contentEquals("outputWidgetType"))
                            continue;
                        // tikriname ar aktyvus widgetas.
                        boolean isActive = widgetData.getBoolean("widgetIdActiveExtra", false);
                        if (!isActive)
                            continue;
                        int targetId = widgetData.getInt("targetIdExtra",0);
                        if (targetId == 0)
                            continue;
                        busyOutputIds.add(targetId);
                    }
                    // Counts the rows actually added. The first row gets no top border, so
                    // dividers appear only between rows.
                    int visibleItems = 0;
                    for (int i = 0; i < pgmList.length(); i++) {
                        JSONObject output = pgmList.getJSONObject(i);
                        int outputId = output.getInt("pgm_id");
                        // An id of 0 is skipped, matching the 0 default that the busy scan and the
                        // add button treat as no target.
                        if (outputId == 0)
                            continue;
                        if (busyOutputIds.contains(outputId))
                            continue;
                        visibleItems++;
                        // The output counts as on only when is_on is exactly 1; any other value
                        // shows it as off.
                        boolean pgmState = output.getInt("is_on") == 1;
                        String iconNumber = output.getString("icon_number");

                        LinearLayout itemLayout = new LinearLayout(thisActivity);
                        itemLayout.setOrientation(LinearLayout.HORIZONTAL);

                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llp.setMargins(0, 0, 0, 0);
                        itemLayout.setPadding(2, 12, 2, 12);
                        itemLayout.setTag(R.id.Output_ID, outputId);
                        itemLayout.setOnClickListener(itemSelect);
                        if (visibleItems != 1)
                            itemLayout.setBackground(getDrawable(R.drawable.list_item_top_border));

                        RadioButton itemRadio = new RadioButton(thisActivity);
                        itemRadio.setTag(R.id.Output_ID, outputId);
                        itemRadio.setOnClickListener(itemSelect);
                        itemLayout.addView(itemRadio);
                        itemRadio.setGravity(Gravity.CENTER_VERTICAL);
                        itemRadio.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                        radios.add(itemRadio);

                        ImageView itemIcon = new ImageView(thisActivity);
                        if (pgmState)
                            itemIcon.setImageResource(R.drawable.icon_pgm_on);
                        else
                            itemIcon.setImageResource(R.drawable.icon_pgm_off);
                        // A custom image at filesDir/pgm/<icon_number>/on or off/icon.png replaces
                        // the bundled icon, but only if it exists and decodes. setImageIcon needs
                        // API level M.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            File fullPath = new File(getApplicationContext().getFilesDir() + "/pgm/" + iconNumber);
                            if (fullPath.exists() && fullPath.isDirectory()) {
                                File pgmIconF = new File(fullPath.getPath() + (pgmState ? "/on" : "/off") + "/icon.png");
                                if (pgmIconF.exists()) {
                                    Bitmap bitmapOnOff = BitmapFactory.decodeFile(pgmIconF.getPath());
                                    if (bitmapOnOff != null)
                                        itemIcon.setImageIcon(Icon.createWithBitmap(bitmapOnOff));
                                }
                            }
                        }
                        itemIcon.setOnClickListener(itemSelect);
                        itemIcon.setTag(R.id.Output_ID, outputId);
                        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(itemSize, itemSize);
                        itemIcon.setPadding(0, itemPadding, 0, itemPadding);
                        itemIcon.setLayoutParams(lparams);
                        itemLayout.addView(itemIcon);

                        LinearLayout textLinearLayout = new LinearLayout(thisActivity);
                        textLinearLayout.setOnClickListener(itemSelect);
                        textLinearLayout.setTag(R.id.Output_ID, outputId);
                        textLinearLayout.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(itemMargin,0,0,0);
                        textLinearLayout.setLayoutParams(lp);
                        TextView itemSystemText = new TextView(thisActivity);
                        itemSystemText.setText(output.getString("system_name"));
                        itemSystemText.setTag(R.id.Output_ID, outputId);
                        itemSystemText.setOnClickListener(itemSelect);
                        itemSystemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        itemSystemText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.roboto));
                        textLinearLayout.addView(itemSystemText);
                        TextView itemNameText = new TextView(thisActivity);
                        itemNameText.setText(output.getString("item_name"));
                        itemNameText.setTag(R.id.Output_ID, outputId);
                        itemNameText.setOnClickListener(itemSelect);
                        itemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        itemNameText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.roboto));
                        textLinearLayout.addView(itemNameText);
                        itemLayout.addView(textLinearLayout);
                        mainLayout.addView(itemLayout);
                        // The tags that saveSelection needs are put on the radio only, which is
                        // why itemSelect reads them from it.
                        itemRadio.setTag(R.id.Pgm_State, pgmState);
                        itemRadio.setTag(R.id.Switch_Name, output.getString("item_name"));
                        itemRadio.setTag(R.id.Icon_Number, iconNumber);
                    }
                    // When every output was filtered out, the loading text view is reused to show
                    // the no-switches message.
                    if (visibleItems == 0) {
                        loadingMessage.setText(Settings.getTranslation("mobileapp.statuses.noSwitchesFound"));
                        loadingMessage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                // Any failure while building the list is only logged, and only when it has a
                // message.
                if (ex.getMessage() != null)
                    DoLog("ERROR: " + ex.getMessage());
            }
        }
    }
}
