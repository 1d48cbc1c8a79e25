/*
 * Lets a widget host's configuration step bind a new SOS widget to one area. onCreate reads the
 * widget id, registers a local broadcast receiver, starts the GetAreaList service with action
 * "sos" and starts a 10 second timer. AreaListReceiver builds one row per area that no active SOS
 * widget already uses. A tap anywhere in a row goes through itemSelect, which checks that row's
 * radio and stores the choice as inactive. The add button then marks it active, redraws the widget
 * and returns RESULT_OK. If no list arrives in time, the timer shows a tappable failure label that
 * repeats the request.
 */
package lt.lanlelin.protegus2.sos_widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import lt.lanlelin.protegus2.FullscreenActivity;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.Utils;
import lt.lanlelin.protegus2.services.GetAreaList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick one area for a new SOS widget. The choice is stored in the per-widget
 * preferences file "lt.lanlelin.protegus2.widget.<id>", and the area list is loaded through the
 * GetAreaList service.
 */
public class SosWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Keeps the activity so the inner receiver and the listeners can use it as a Context and to
     * look up views.
     */
    private AppCompatActivity thisActivity;
    /**
     * Set to null once a result broadcast is handled, so onDestroy does not unregister it a second
     * time.
     */
    private AreaListReceiver receiver;
    /**
     * Holds only the RadioButton of each row. The other views in a row carry just the Area_Id tag
     * and are matched to a radio through it in itemSelect.
     */
    private final ArrayList<View> radios = new ArrayList<>();
    /**
     * Intent of the GetAreaList request in flight; the timer stops the service through this same
     * intent.
     */
    private Intent getAreaList = null;
    /**
     * Becomes true when the first result broadcast arrives; the timer reads it to decide whether
     * to show the failure label.
     */
    private boolean listReceived = false;
    private CountDownTimer antifreeze = null;
    IntentFilter broadcastFilter = null;
    /**
     * Stays invalid unless onCreate finds the id in the launching intent's extras.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Reachable only after a selection, because onCreate disables the button and itemSelect
     * enables it.
     */
    final View.OnClickListener addWidgetButtonClick = view -> {
        final Context context = SosWidgetConfigureActivity.this;
        // Mark the stored selection as active
        SharedPreferences sharedPreferences = getSharedPreferences("lt.lanlelin.protegus2.widget." + mAppWidgetId, MODE_PRIVATE);

        // A stored targetIdExtra of 0 means nothing was chosen, so the active flag is set only
        // when a selection exists. Once set to true, this area is left out of the list when other
        // SOS widgets are configured.
        if (sharedPreferences.getInt("targetIdExtra",0) != 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("widgetIdActiveExtra", true);
            editor.apply();
        }

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // SharedPreferences.apply updates the in-memory values at once, so the redraw already sees
        // the flag written above.
        SosWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK together with the same widget id tells the host to keep the placed widget.
        setResult(RESULT_OK, resultValue);
        finish();
    };
    /**
     * The row layout, radio, icon, title layout and both labels all carry the same Area_Id tag, so
     * the clicked view only needs to be compared against each radio. Example: tapping the name
     * label of area 7 checks the radio tagged 7, unchecks every other radio and saves area 7.
     */
    final View.OnClickListener itemSelect = view -> {
                // Check the clicked area's radio button and store the selection
                try {
                    // The tag is an Integer that is unboxed here; a failed cast or a missing tag
                    // lands in the catch below.
                    int selected = (int) view.getTag(R.id.Area_Id);
                    for (int i = 0; i < radios.size(); i++) {
                        View cView = radios.get(i);
                        Checkable cRadio = (Checkable) cView;
                        int id = (int) cView.getTag(R.id.Area_Id);
                        if (selected == id) {
                            cRadio.setChecked(true);
                            // The area name and system id come from tags set on the radio after
                            // its row was built.
                            saveSelection(id, (String) cView.getTag(R.id.Area_Name), (int) cView.getTag(R.id.System_Id));
                            Button cButton = findViewById(R.id.add_button);
                            // The first selection enables the add button, and it stays enabled
                            // afterwards.
                            if (!cButton.isEnabled()) cButton.setEnabled(true);
                        } else {
                            cRadio.setChecked(false);
                        }
                    }
                } catch (Exception e) {
                    // Only exceptions that carry a message produce a toast; the others are dropped
                    // silently.
                    if (e.getMessage() != null)
                        Toast.makeText(getApplicationContext(), "Klaida: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
    };
    /**
     * Writes the choice with the active flag set to false, so the area is not excluded for other
     * widgets until the add button confirms it. widgetTypeExtra lets AreaListReceiver tell SOS
     * widget preferences apart from other types.
     */
    private void saveSelection(int id, String name, int systemId) {
        SharedPreferences sharedPreferences = getSharedPreferences("lt.lanlelin.protegus2.widget." + mAppWidgetId, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("widgetIdActiveExtra", false);
        editor.putInt("targetIdExtra", id);
        editor.putString("targetNameExtra", name);
        editor.putInt("systemIdExtra", systemId);
        editor.putString("widgetTypeExtra","sosWidgetType");
        editor.apply();
    }
    /**
     * Bound to the failure label. It puts the screen back into the loading state, re-arms the
     * timer and sends a fresh GetAreaList request.
     */
    private final View.OnClickListener retry= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView loadingError = findViewById(R.id.failureLab);
            loadingError.setVisibility(View.GONE);
            findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
            findViewById(R.id.loginContainer).setVisibility(View.GONE);
            findViewById(R.id.areaListContainer).setVisibility(View.GONE);

            if (receiver == null) {
                LocalBroadcastManager.getInstance(thisActivity).registerReceiver(receiver, broadcastFilter);
            }
             // Starting the same CountDownTimer again gives the new request another full 10 second
             // window.
             antifreeze.start();
            DoLog("ANTIFREEZE: pradedamas pakartotinis laukimas");

            // A new intent replaces the old one, so a later timeout stops this request.
            getAreaList = new Intent(getApplicationContext(), GetAreaList.class);
            getAreaList.setAction("sos");
            getApplicationContext().startService(getAreaList);
        }
    };

    /**
     * Shown only when the result broadcast reports that the user is not logged in. The login
     * screen is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     * Finishing leaves the result as RESULT_CANCELED, so the host drops the widget.
     */
    private final View.OnClickListener doLogin = v -> {
        // Open login activity
        Intent i = new Intent(getApplicationContext(), FullscreenActivity.class);
        i.setAction("open");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
        finish();
    };

    /**
     * Finishing without a new result keeps RESULT_CANCELED, so the widget is not placed.
     */
    private final View.OnClickListener cancelClick = view -> finish();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Every findViewById call below and in the receiver depends on this layout being set
        // first.
        setContentView(R.layout.sos_widget_configure);
        thisActivity = this;



        LinearLayout bottomButtonLayout = findViewById(R.id.buttonLayout);
        int originalPadding = bottomButtonLayout.getPaddingBottom();
        // Only on Vanilla Ice Cream and later, the button bar's bottom padding grows by the system
        // bar or keyboard inset. Example: an original padding of 16 px with a 48 px navigation bar
        // gives 64 px. Adding to the saved original, instead of the current padding, stops
        // repeated inset passes from stacking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomButtonLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());

                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), originalPadding + systemBars.bottom);
                return insets;
            });
        }

        broadcastFilter =
                new IntentFilter("lt.lanlelin.protegus2.areaListResult");
        receiver = new AreaListReceiver();
        // The receiver is registered before the service is started, so a fast reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, broadcastFilter);

        Button add_button = findViewById(R.id.add_button);
        add_button.setOnClickListener(addWidgetButtonClick);
        add_button.setEnabled(false);
        add_button.setText(Settings.getTranslation("mobileapp.buttons.addWidget"));

        ((TextView)(findViewById(R.id.loadingMessage))).setText(Settings.getTranslation("mobileapp.statuses.loadingAreas"));

        ((TextView)(findViewById(R.id.widgetConfigHeader))).setText(Settings.getTranslation("mobileapp.titles.sosWidgetConfigurationHeader"));

        TextView failureLab = findViewById(R.id.failureLab);
        failureLab.setOnClickListener(retry);
        failureLab.setText(Settings.getTranslation("mobileapp.errors.areaListFailed"));

        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(doLogin);
        loginBtn.setText(Settings.getTranslation("mobileapp.buttons.logIn"));
        ((TextView)(findViewById(R.id.mustLoginLab))).setText(Settings.getTranslation("mobileapp.errors.notLoggedIn"));

        Button cancel = findViewById(R.id.cancel_button);
        cancel.setText(Settings.getTranslation("general.cancel"));
        cancel.setOnClickListener(cancelClick);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras the id stays invalid and the check below finishes the activity.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Replaces the bare cancel result with one that carries the widget id, so the host gets
        // the id even if the user backs out.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        // Show the failure label if no area list arrives within 10 seconds
        antifreeze = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                if (!listReceived) {
                    if (getAreaList != null) {
                        getApplicationContext().stopService(getAreaList);
                        TextView loadingError = findViewById(R.id.failureLab);
                        loadingError.setVisibility(View.VISIBLE);
                        findViewById(R.id.loadingMessage).setVisibility(View.GONE);
                        findViewById(R.id.loginContainer).setVisibility(View.GONE);
                        findViewById(R.id.areaListContainer).setVisibility(View.GONE);
                    }
                }
                DoLog("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };
        antifreeze.start();
        DoLog("ANTIFREEZE: pradedamas laukimas");

        // The request goes out only after the receiver and the timer are in place.
        getAreaList = new Intent(getApplicationContext(), GetAreaList.class);
        getAreaList.setAction("sos");
        getApplicationContext().startService(getAreaList);


    }

    @Override
    protected void onDestroy() {
        // The receiver is already null here if a broadcast was handled.
        if (receiver != null) { LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver); }
        // Cancelling keeps onFinish from stopping the service and touching views after the
        // activity is gone.
        if (antifreeze != null) { antifreeze.cancel(); }
        super.onDestroy();
    }

    /**
     * Handles one result broadcast and then unregisters itself, so a second broadcast cannot
     * append duplicate rows.
     */
    private class AreaListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (!action.contentEquals("lt.lanlelin.protegus2.areaListResult")) return;
            // Unregistering and clearing happen before any parsing, so a parse failure still
            // leaves the receiver detached.
            LocalBroadcastManager.getInstance(thisActivity).unregisterReceiver(receiver);
            receiver = null;
            listReceived = true;
            if (antifreeze != null) {
                DoLog("ANTIFREEZE: Nutrauktas");
                antifreeze.cancel();
                antifreeze = null;
            }

            DoLog("Broadcast received.");
            try {
                LinearLayout contentLayout = thisActivity.findViewById(R.id.contentLayout);
                TextView loadingMessage = findViewById(R.id.loadingMessage);
                loadingMessage.setVisibility(View.GONE);

                TextView loadingError = findViewById(R.id.failureLab);
                loadingError.setVisibility(View.GONE);
                LinearLayout loginContainer = findViewById(R.id.loginContainer);
                // A not-logged-in reply shows only the login container and builds no list.
                if (intent.hasExtra("error_not_logged_inExtra")) {
                    loginContainer.setVisibility(View.VISIBLE);
                } else {
                    loginContainer.setVisibility(View.GONE);
                    findViewById(R.id.areaListContainer).setVisibility(View.VISIBLE);

                    // Expects a JSON array of objects with area_id, status, name, system_name and
                    // system_id. Parsing stops at the first bad entry, and rows added before it
                    // stay on screen.
                    JSONArray response = new JSONArray(intent.getStringExtra("list"));
                    // Sizes are in dp converted for this screen; for example, 50 dp at density 2.0
                    // gives 100 px.
                    int itemSize = DipToPx(50);
                    int itemMargin = DipToPx(10);
                    int itemPadding = DipToPx(5);
                    int borderHeight = DipToPx(1);

                    // Areas already used by active SOS widgets are not offered again
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    // Collects every placed SosWidget, whose stored preferences decide which areas
                    // are already taken.
                    int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext().getPackageName(), SosWidget.class.getName()));
                    ArrayList<Integer> excludeAreas = new ArrayList<Integer>();

                    // An area is excluded only when its preferences have type sosWidgetType, the
                    // active flag set and a nonzero targetIdExtra. Example: an active widget bound
                    // to area 5 removes area 5, while a widget still being configured, with the
                    // flag false, removes nothing.
                    for (Integer widgetId : widgetIds) {
                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus2.widget." + widgetId, MODE_PRIVATE);
                        // An empty preferences file means that widget was never configured, so it
                        // is skipped.
                        if (sharedPreferences.getAll().size() != 0) {
                            String widgetType = sharedPreferences.getString("widgetTypeExtra", "");
                            if (!widgetType.contentEquals("")) {
                                boolean active = sharedPreferences.getBoolean("widgetIdActiveExtra", false);
                                if (widgetType.contentEquals("sosWidgetType")) {
                                    if (active) {
                                        int area_id = sharedPreferences.getInt("targetIdExtra", 0);
                                        if (area_id != 0) {
                                            excludeAreas.add(area_id);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Counts the rows actually added; the first row gets no top border and a count
                    // of zero triggers the no-areas message.
                    int visibleItems = 0;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        int id = jsonObject.getInt("area_id");
                        if (!excludeAreas.contains(id)) {
                            // Area id 0 is skipped because 0 is the stored value that means no
                            // selection.
                            if (id != 0) {
                                visibleItems++;
                                int icon_number = jsonObject.getInt("status");
                                String name = jsonObject.getString("name");
                                String sys_name = jsonObject.getString("system_name");
                                int sys_id = jsonObject.getInt("system_id");

                                LinearLayout rowLayout = new LinearLayout(thisActivity);
                                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(0, 0, 0, 0);
                                // These paddings are raw pixels, not dp, unlike the sizes computed
                                // above.
                                rowLayout.setPadding(2, 12, 2, 12);
                                rowLayout.setTag(R.id.Area_Id, id);
                                // Each view in the row is tagged and wired to itemSelect, so a tap
                                // anywhere in the row selects it.
                                rowLayout.setOnClickListener(itemSelect);
                                if (visibleItems != 1) {
                                    rowLayout.setBackground(getDrawable(R.drawable.list_item_top_border));
                                }


                                RadioButton radioButton = new RadioButton(thisActivity);
                                radioButton.setTag(R.id.Area_Id, id);
                                radioButton.setOnClickListener(itemSelect);
                                rowLayout.addView(radioButton);
                                radioButton.setGravity(Gravity.CENTER_VERTICAL);
                                radioButton.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                                // Only the radio goes into radios; itemSelect reads the name and
                                // system id from its tags.
                                radios.add(radioButton);

                                ImageView icon = new ImageView(thisActivity);
                                // The status number is passed as a string and decides which icon
                                // Utils.setAreaIcon shows.
                                Utils.setAreaIcon(Integer.toString(icon_number), false, icon);
                                icon.setOnClickListener(itemSelect);
                                icon.setTag(R.id.Area_Id, id);
                                ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(itemSize, itemSize);
                                icon.setPadding(0, itemPadding, 0, itemPadding);
                                icon.setLayoutParams(iconParams);
                                rowLayout.addView(icon);


                                LinearLayout titleLayout = new LinearLayout(thisActivity);
                                titleLayout.setOnClickListener(itemSelect);
                                titleLayout.setTag(R.id.Area_Id, id);
                                titleLayout.setOrientation(LinearLayout.VERTICAL);
                                LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParamsTitle.setMargins(itemMargin, 0, 0, 0);
                                titleLayout.setLayoutParams(layoutParamsTitle);


                                TextView sys_name_lab = new TextView(thisActivity);
                                sys_name_lab.setText(sys_name);
                                sys_name_lab.setTag(R.id.Area_Id, id);
                                sys_name_lab.setOnClickListener(itemSelect);
                                sys_name_lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.roboto);
                                sys_name_lab.setTypeface(typeface);
                                titleLayout.addView(sys_name_lab);


                                TextView name_lab = new TextView(thisActivity);
                                name_lab.setText(name);
                                name_lab.setTag(R.id.Area_Id, id);
                                name_lab.setOnClickListener(itemSelect);
                                name_lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.roboto);
                                name_lab.setTypeface(typeface);
                                titleLayout.addView(name_lab);


                                rowLayout.addView(titleLayout);

                                contentLayout.addView(rowLayout);

                                // These tags are what saveSelection later stores for this area.
                                radioButton.setTag(R.id.Area_Id, id);
                                radioButton.setTag(R.id.Area_Name, name);
                                radioButton.setTag(R.id.System_Id, sys_id);
                                radioButton.setTag(R.id.Icon_Number, Integer.toString(icon_number));
                            }
                        }
                    }
                    // When every area was excluded or had id 0, the loading label is reused to
                    // show the no-areas text.
                    if (visibleItems == 0) {
                        loadingMessage.setText(Settings.getTranslation("mobileapp.statuses.noAreasFound"));
                        loadingMessage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                // DoLog has an empty body, so errors caught here leave no trace.
                DoLog(ex.getMessage());
            }
        }
    }

    /**
     * applyDimension multiplies dp by the display density, and the int cast truncates; for
     * example, 1 dp at density 1.5 gives 1.5, stored as 1.
     */
    private int DipToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }

    // Logging is disabled
    private void DoLog(String message) {
    }
}
