/*
 * Lets the user pick which area an area home-screen widget will show. On creation it starts the
 * GetAreaList service and waits for its local broadcast. A 10-second CountDownTimer shows a retry
 * label if no broadcast arrives. When the list arrives, AreaListReceiver builds one selectable row
 * per area that no confirmed area widget already shows. Tapping a row writes that area's data to
 * the widget's preferences file with the active flag off. The add button sets the flag, draws the
 * widget and returns RESULT_OK. The fields listReceived, getStatus, antifreeze and receiver carry
 * state between the receiver, the timer and the retry listener, all on the main thread.
 */
package lt.lanlelin.protegus2;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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
import java.util.List;
import java.util.Map;

import lt.lanlelin.protegus2.services.GetAreaList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick one area for the area widget whose id the launcher passes in. The choice is
 * kept in that widget's own preferences file, "lt.lanlelin.protegus2.widget." + widget id.
 */
public class AreaWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Holds only the RadioButton of each built row, in row order. itemSelect walks this list to
     * keep exactly one row checked. The radio buttons are also the only views carrying the full
     * set of area tags.
     */
    private final ArrayList<View> radios = new ArrayList<>();
    /**
     * Set in onCreate so the inner receiver and the listeners can reach the activity's views and
     * the LocalBroadcastManager instance.
     */
    private AppCompatActivity thisActivity;
    /**
     * Intent that started GetAreaList. The timer's onFinish uses it to stop the service, and does
     * nothing visible while it is null. retry replaces it with a fresh intent.
     */
    private Intent getStatus = null;
    /**
     * Set by the receiver once a result arrives, so a timer that fires afterwards does not show
     * the failure label over the list.
     */
    private boolean listReceived = false;
    /**
     * Timeout for the area-list request. It is cancelled and nulled when the broadcast arrives,
     * and cancelled in onDestroy so onFinish never touches the views of a finished activity.
     */
    private CountDownTimer antifreeze = null;

    /**
     * Kept as a field so retry can register with the same "areaListResult" action as onCreate.
     */
    IntentFilter broadcastFilter = null;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launcher's extras carry an id. The id also forms the
     * name of this widget's preferences file.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Set to null after the first matching broadcast, so onDestroy does not unregister it a second
     * time.
     */
    private AreaListReceiver receiver;

    /**
     * Converts dp to pixels with the screen density and truncates to int. Example: at density 2.0,
     * 50 dp gives 100 px; at density 1.5, 10 dp gives 15 px.
     */
    private int dipToPx (final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Overwrites this widget's stored selection on every row tap. apply() writes asynchronously,
     * but later reads in this process see the new values at once.
     */
    private void saveSelection (final int item_id, final String item_name, final String item_icon, final boolean is_alarmed, final boolean item_is_bound_to_pgm, final boolean item_pgm_enabled, final boolean item_no_sleep_stay, final boolean item_use_away) {
        final Context context = AreaWidgetConfigureActivity.this;

        SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus2.widget." + mAppWidgetId, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // A selection stays inactive until the add button confirms it. The receiver's scan only
        // counts active widgets, so an area picked for an unconfirmed widget is still offered
        // elsewhere.
        editor.putBoolean("widgetIdActiveExtra", false);

        editor.putInt("targetIdExtra", item_id);
        editor.putString("targetNameExtra", item_name);
        editor.putString("widgetIconIdExtra", item_icon);
        // The receiver's scan matches this exact type string to recognise area widgets.
        editor.putString("widgetTypeExtra", "areaWidgetType");
        editor.putBoolean("areaIdAlarmedExtra", is_alarmed);
        editor.putBoolean("areaIsBoundToPgmExtra", item_is_bound_to_pgm);
        editor.putBoolean("pgmIsEnabledExtra", item_pgm_enabled);
        editor.putBoolean("noStaySleepExtra", item_no_sleep_stay);
        editor.putBoolean("useAwayExtra", item_use_away);

        editor.apply();
    }

    private void DoLog (String text) {
    }

    /**
     * Each view in a row carries its area id in the Area_Id tag, so a tap anywhere in the row
     * arrives here. The loop checks the radio whose id matches and unchecks all others. The area's
     * data is read from that radio's tags and saved, and the add button is enabled. Example: with
     * rows for areas 3 and 7, tapping area 7's icon checks radio 7, unchecks radio 3 and stores
     * targetIdExtra = 7.
     */
    final View.OnClickListener itemSelect = v -> {
      try {
          // The tag is an Integer boxed by setTag. Unboxing a missing tag would throw, and the
          // catch below would handle it.
          final int selected_id = (int) v.getTag(R.id.Area_Id);
          for (int i = 0; i < radios.size(); i++) {
              final View vx = radios.get(i);
              final Checkable cb = (Checkable) vx;
              final int id = (int) vx.getTag(R.id.Area_Id);
              if (selected_id == id) {
                  cb.setChecked(true);
                  saveSelection(id, (String) vx.getTag(R.id.Area_Name), (String) vx.getTag(R.id.Icon_Number), (boolean) vx.getTag(R.id.Is_Alarmed), (boolean) vx.getTag(R.id.Area_Bound_To_Pgm), (boolean) vx.getTag(R.id.Pgm_Enabled), (boolean) vx.getTag(R.id.No_Sleep_Stay), (boolean) vx.getTag(R.id.Use_Away));
                  Button addButton = findViewById(R.id.add_button);
                  if (!addButton.isEnabled()) {
                      addButton.setEnabled(true);
                  }
              } else {
                  cb.setChecked(false);
              }
          }
      } catch (Exception ex) {
          // A toast appears only when the exception has a message; otherwise the failure is
          // silent.
          if (ex.getMessage() != null) {
              Toast.makeText(getApplicationContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show();
          }
      }
    };

    /**
     * The add button stays disabled until a row is tapped, so a selection is normally stored by
     * the time this runs.
     */
    final View.OnClickListener addWidgetButtonClick = v -> {
        SharedPreferences prefs = getSharedPreferences("lt.lanlelin.protegus2.widget." + mAppWidgetId, Context.MODE_PRIVATE);
        // 0 is the default for "nothing saved". Areas with id 0 are never listed, so 0 can safely
        // mean no selection.
        if (prefs.getInt("targetIdExtra", 0) != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("widgetIdActiveExtra", true);
            editor.apply();
        }
        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is drawn here, after the active flag is written.
        AreaWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.setAction("result");
        // The launcher expects the configured widget id back in the OK result.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    };

    @Override
    protected void onDestroy() {
        // The receiver may already have unregistered itself and been nulled after a result
        // arrived.
        if (receiver != null) { LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver); }
        if (antifreeze != null) { antifreeze.cancel(); }
        super.onDestroy();
    }

    /**
     * Handles a single result broadcast. It unregisters itself, records that a list arrived and
     * stops the timeout. It then shows either the login prompt, or the area rows built from the
     * JSON in the "list" extra.
     */
    private class AreaListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {return;}
            // Only the area-list result action is handled; anything else leaves the receiver
            // registered.
            if (!action.contentEquals("lt.lanlelin.protegus2.areaListResult")) {return;};
            // One-shot: the receiver is removed before any parsing, so a later broadcast is not
            // handled by this instance.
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
                final LinearLayout contentContainer = thisActivity.findViewById(R.id.contentLayout);
                final TextView loadingLab = findViewById(R.id.loadingMessage);
                loadingLab.setVisibility(View.GONE);
                findViewById(R.id.failureLab).setVisibility(View.GONE);
                final LinearLayout loginContainer = findViewById(R.id.loginContainer);

                // Only the presence of this extra matters; its value is never read.
                if (intent.hasExtra("error_not_logged_inExtra")) {
                    loginContainer.setVisibility(View.VISIBLE);
                } else {
                    loginContainer.setVisibility(View.GONE);
                    findViewById(R.id.areaListContainer).setVisibility(View.VISIBLE);

                    // Missing keys or malformed JSON throw a JSONException, which the catch at the
                    // end handles. Any rows already added stay on screen.
                    JSONArray res = new JSONArray(intent.getStringExtra("list"));

                    // The radio button and the area icon share this 50 dp square.
                    final int rbSize = dipToPx(50);
                    final int widgetMarginDp = dipToPx(10);
                    final int iconMarginDp = dipToPx(5);
                    final int textPaddingDp = dipToPx(1);
                    final int textMarginDp = dipToPx(10);

                    // Gaunam visus šios programėlės įtaisus
                    int[] currentWidgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(
                            new ComponentName(getApplicationContext().getPackageName(), AreaWidget.class.getName()));
                    // Collects the target area ids of every area widget of this app that has been
                    // confirmed: type areaWidgetType, active flag true, id not 0. Example: widget
                    // 12 saved area 5 as active and widget 13 saved area 8 unconfirmed. Area 5 is
                    // then hidden from the list and area 8 is still offered. This widget's own
                    // entry is never active yet, so it hides nothing.
                    List<Integer> activeWidgets = new ArrayList<>();
                    for (Integer widgetId : currentWidgetIds) {
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus2.widget." + widgetId, Context.MODE_PRIVATE);
                        Map<String, ?> entries = prefs.getAll();
                        // Widget ids with no stored values give an empty map and are skipped.
                        if (entries.size() != 0) {
                            String targetType = prefs.getString("widgetTypeExtra", "");
                            if (!targetType.contentEquals("")) {
                                if (targetType.contentEquals("areaWidgetType")) {
                                    if (prefs.getBoolean("widgetIdActiveExtra", false)) {
                                        final int target_id = prefs.getInt("targetIdExtra", 0);
                                        if (target_id != 0){
                                            activeWidgets.add(target_id);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Counts rows actually shown. Row 1 gets no top border, later rows get a
                    // border line, and a final count of 0 triggers the "no areas" message.
                    int counter = 0;
                    for (int i = 0; i < res.length(); i++) {
                        final JSONObject currAreaObject = res.getJSONObject(i);
                        final int item_id = currAreaObject.getInt("area_id");
                        // contains compares boxed Integers by value, so area ids already shown by
                        // another widget are skipped.
                        if (!activeWidgets.contains(item_id)) {
                            if (item_id != 0) {
                                counter++;
                                final int item_status = currAreaObject.getInt("status");
                                final String item_name = currAreaObject.getString("name");
                                final boolean item_alarmed = currAreaObject.getBoolean("alarmed");
                                final String item_system_name = currAreaObject.getString("system_name");
                                final boolean item_is_bound_to_pgm;
                                // Optional fields default to false when absent. is_bound_to_pgm
                                // and pgm_enabled are integers where only 1 means true, so
                                // "pgm_enabled": 2 gives false. no_stay_sleep_buttons and use_away
                                // are read as JSON booleans.
                                if (currAreaObject.has("is_bound_to_pgm")) {
                                    item_is_bound_to_pgm = (currAreaObject.getInt("is_bound_to_pgm")) == 1;
                                } else {
                                    item_is_bound_to_pgm = false;
                                }
                                final boolean item_pgm_enabled;
                                if (currAreaObject.has("pgm_enabled")) {
                                    item_pgm_enabled = (currAreaObject.getInt("pgm_enabled")) == 1;
                                } else {
                                    item_pgm_enabled = false;
                                }
                                final boolean item_no_sleep_stay;
                                if (currAreaObject.has("no_stay_sleep_buttons")) {
                                    item_no_sleep_stay = currAreaObject.getBoolean("no_stay_sleep_buttons");
                                } else {
                                    item_no_sleep_stay = false;
                                }
                                final boolean item_use_away;
                                if (currAreaObject.has("use_away")) {
                                    item_use_away = currAreaObject.getBoolean("use_away");
                                } else {
                                    item_use_away = false;
                                }

                                // Po visą plotį išsiplėsianti konteinerio hierarchija
                                final LinearLayout mainContainer = new LinearLayout(thisActivity);
                                mainContainer.setOrientation(LinearLayout.HORIZONTAL);

                                final LinearLayout.LayoutParams mainContainerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                mainContainerParams.setMargins(0, 0, 0, 0);
                                // These padding values are raw pixels, not dp.
                                mainContainer.setPadding(2, 12, 2, 12);
                                mainContainer.setTag(R.id.Area_Id, item_id);
                                // The container and each of its children get the area id and
                                // itemSelect, so the whole row acts as one tap target.
                                mainContainer.setOnClickListener(itemSelect);

                                if (counter != 1) {
                                    mainContainer.setBackground(getDrawable(R.drawable.list_item_top_border));
                                }

                                // Radio Button
                                final RadioButton rb = new RadioButton(thisActivity);
                                rb.setTag(R.id.Area_Id, item_id);
                                rb.setOnClickListener(itemSelect);

                                mainContainer.addView(rb);
                                rb.setGravity(Gravity.CENTER_VERTICAL);
                                final LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(
                                        rbSize,
                                        rbSize
                                );
                                rb.setLayoutParams(rbParams);
                                // Only the radio is added to radios, and it later receives the
                                // full tag set that itemSelect saves.
                                radios.add(rb);

                                // Area Icon
                                final ImageView imageView = new ImageView(thisActivity);
                                // The icon is chosen by Utils from the status, given as a decimal
                                // string, and the alarmed flag.
                                Utils.setAreaIcon(Integer.toString(item_status), item_alarmed, imageView);
                                imageView.setOnClickListener(itemSelect);
                                imageView.setTag(R.id.Area_Id, item_id);

                                ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(
                                        rbSize,
                                        rbSize
                                );

                                // 5 dp vertical padding shrinks the icon inside its 50 dp square.
                                imageView.setPadding(0, iconMarginDp, 0, iconMarginDp);
                                imageView.setLayoutParams(imageLayoutParams);
                                mainContainer.addView(imageView);

                                // Text container
                                final LinearLayout textContainer = new LinearLayout(thisActivity);
                                textContainer.setOnClickListener(itemSelect);
                                textContainer.setTag(R.id.Area_Id, item_id);

                                textContainer.setOrientation(LinearLayout.VERTICAL); // vertikali orientacija

                                LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                // A 10 dp left margin separates the text column from the icon.
                                textContainerParams.setMargins(textMarginDp, 0, 0, 0);

                                textContainer.setLayoutParams(textContainerParams);

                                final TextView systemNameText = new TextView(thisActivity);
                                systemNameText.setText(item_system_name);
                                systemNameText.setTag(R.id.Area_Id, item_id);
                                systemNameText.setOnClickListener(itemSelect);
                                // The system name is shown larger (18 sp) above the area's display
                                // name (14 sp).
                                systemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                systemNameText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.roboto));
                                textContainer.addView(systemNameText);

                                final TextView displayNameText = new TextView(thisActivity);
                                displayNameText.setText(item_name);
                                displayNameText.setTag(R.id.Area_Id, item_id);
                                displayNameText.setOnClickListener(itemSelect);
                                displayNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                displayNameText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.roboto));
                                textContainer.addView(displayNameText);

                                mainContainer.addView(textContainer);
                                contentContainer.addView(mainContainer);

                                // The full area record is attached to the radio button only,
                                // because itemSelect reads these tags from the radios list.
                                // Icon_Number stores the same status string that was passed to
                                // Utils.setAreaIcon.
                                rb.setTag(R.id.Area_Id, item_id);
                                rb.setTag(R.id.Is_Alarmed, item_alarmed);
                                rb.setTag(R.id.Area_Name, item_name);
                                rb.setTag(R.id.Icon_Number, Integer.toString(item_status));
                                rb.setTag(R.id.Area_Bound_To_Pgm, item_is_bound_to_pgm);
                                rb.setTag(R.id.Pgm_Enabled, item_pgm_enabled);
                                rb.setTag(R.id.No_Sleep_Stay, item_no_sleep_stay);
                                rb.setTag(R.id.Use_Away, item_use_away);

                            }
                        }
                    }

                    // The loading label was hidden above and is reused here to show the translated
                    // "no areas found" text.
                    if (counter == 0) {
                        loadingLab.setText(Settings.getTranslation("mobileapp.statuses.noAreasFound"));
                        loadingLab.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                DoLog(ex.getMessage());
            }
        }
    }

    /**
     * Attached to the failure label, which the timer's onFinish makes visible when no list
     * arrived. It restores the loading state, restarts the 10-second timeout from full length, and
     * starts GetAreaList again with a new intent.
     */
    private final View.OnClickListener retry = new View.OnClickListener() {
        public void onClick(View v) {

            findViewById(R.id.failureLab).setVisibility(View.GONE);
            findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
            findViewById(R.id.loginContainer).setVisibility(View.GONE);

            findViewById(R.id.areaListContainer).setVisibility(View.GONE);

            if (receiver == null) {
                LocalBroadcastManager.getInstance(thisActivity).registerReceiver(receiver, broadcastFilter);
            }

            antifreeze.start();
            DoLog("ANTIFREEZE: pradedamas pakartotinis laukimas");

            getStatus = new Intent(getApplicationContext(), GetAreaList.class);
            getStatus.setAction("area");
            getApplicationContext().startService(getStatus);
        }
    };

    /**
     * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK. finish()
     * leaves the cancelled result set in onCreate in place.
     */
    private final View.OnClickListener doLogin = v -> {
        Intent i = new Intent(getApplicationContext(), FullscreenActivity.class);
        i.setAction("open");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
        finish();
    };

    /**
     * Leaves the cancelled result set in onCreate, so the widget is not added.
     */
    private final View.OnClickListener cancelClick = v -> finish();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. A cancelled result is set first, the UI is wired, and the
        // widget id is read and checked. The receiver is registered before the service is started,
        // so a reply is not lost.
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // Nustatom, kad vartotojas atsibudus negautų netyčia sukurto įtaiso
        setResult(RESULT_CANCELED);

        // Įkraunam dizainą
        setContentView(R.layout.area_widget_configure);

        thisActivity = this;

        final LinearLayout bottomButtons = findViewById(R.id.buttonLayout);
        // The original bottom padding is captured once, so each inset pass adds the bar height to
        // that value instead of stacking. Example: 16 px plus a 48 px bar gives 64 px every time.
        final int buttonLayoutInitialPadding = bottomButtons.getPaddingBottom();

        // Applied only on API 35 (Android 15) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomButtons, (v, insets) -> {
                // The IME inset is included, so the buttons also stay above the on-screen
                // keyboard.
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), buttonLayoutInitialPadding + systemBars.bottom);
                return insets;
            });
        }

        broadcastFilter = new IntentFilter("lt.lanlelin.protegus2.areaListResult");
        // Registered before the service starts, so a fast reply from GetAreaList is still
        // received.
        receiver = new AreaListReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, broadcastFilter);

        Button addBtn = findViewById(R.id.add_button);
        addBtn.setOnClickListener(addWidgetButtonClick);
        // Enabled only by itemSelect once a row is chosen.
        addBtn.setEnabled(false);
        addBtn.setText(Settings.getTranslation("mobileapp.buttons.addWidget"));
        ((TextView) findViewById(R.id.loadingMessage)).setText(Settings.getTranslation("mobileapp.statuses.loadingAreas"));
        ((TextView) findViewById(R.id.widgetConfigHeader)).setText(Settings.getTranslation("mobileapp.titles.areaWidgetConfigurationHeader"));

        TextView failureLab = findViewById(R.id.failureLab);
        failureLab.setOnClickListener(retry);
        failureLab.setText(Settings.getTranslation("mobileapp.errors.areaListFailed"));

        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(doLogin);
        loginBtn.setText(Settings.getTranslation("mobileapp.buttons.logIn"));

        ((TextView) findViewById(R.id.mustLoginLab)).setText(Settings.getTranslation("mobileapp.errors.notLoggedIn"));

        Button cancelBtn = findViewById(R.id.cancel_button);
        cancelBtn.setText(Settings.getTranslation("general.cancel"));
        cancelBtn.setOnClickListener(cancelClick);

        // Gaunam ID to ką mes konfigūruojam:
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the id stays invalid, and the check below finishes the activity.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Jei negaunam, tai ką sustabdom
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Duodam žinoti launcheriui, kad šitas dar nefunkcionuoja
        Intent deleted = new Intent();
        deleted.setAction("delete");
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Replaces the earlier cancelled result with one that also carries the widget id.
        setResult(RESULT_CANCELED, deleted);

        // A 10-second timeout; the 1-second ticks do nothing. onFinish is called on the main
        // thread after onCreate has returned, so getStatus is already set by then. If no list was
        // received, it stops the service and shows the failure label.
        antifreeze = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (!listReceived) {
                    if (getStatus != null) {
                        getApplicationContext().stopService(getStatus);
                        findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
                        findViewById(R.id.loadingMessage).setVisibility(View.GONE);
                        findViewById(R.id.loginContainer).setVisibility(View.GONE);
                        findViewById(R.id.areaListContainer).setVisibility(View.GONE);
                    }
                }
                DoLog("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };

        // The timeout starts just before the service request, so the full 10 seconds covers the
        // request.
        antifreeze.start();
        DoLog("ANTIFREEZE: pradedamas laukimas");

        // The "area" action asks GetAreaList for the area list. The reply comes back as the local
        // broadcast handled by AreaListReceiver.
        getStatus = new Intent(getApplicationContext(), GetAreaList.class);
        getStatus.setAction("area");
        getApplicationContext().startService(getStatus);
    }
}
