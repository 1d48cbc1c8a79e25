/*
 * Carries out one area state change started from a home-screen widget or shortcut, using
 * short-lived request services and local broadcasts. The launch intent supplies the target state.
 * The activity starts GetAreaStatus with step "GetPrimaryStatus", optionally collects a PIN or
 * password, then starts SetAreaStatus with step "SendNewStatus". Replies arrive on the
 * "lt.lanlelin.protegus2.area.widget" action and are dispatched by their operationStepExtra. When
 * the reply lists failed zones, a checklist is built, the chosen zones go to BypassZones, and a
 * successful bypass sends the state change again through HandlePin. The fields set from the launch
 * intent and the first reply are read by every later step, so GetPrimaryStatus must complete
 * before ButtonClicked runs.
 */
package lt.lanlelin.protegus2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus2.services.BypassZones;
import lt.lanlelin.protegus2.services.GetAreaStatus;
import lt.lanlelin.protegus2.services.SetAreaStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both onCreate and onNewIntent (for the "openShortcut" and "handleWidget" actions) funnel the
 * intent into HandleOperation.
 */
public class AreaActionActivity extends AppCompatActivity
{
    /**
     * Target state code as a string. "1" to "4" map to the disarm, arm, stay and sleep icons. It
     * is set from the launch intent and overwritten by ButtonClicked.
     */
    private String 	    newAreaState;
    private int 			widgetId;
    /**
     * oldIsAreaBoundToPgm comes only from the launch intent, while isAreaBoundToPgm is refreshed
     * by the GetPrimaryStatus reply. Comparing the two detects an area that lost its PGM binding
     * since the widget was drawn. askForPin and usePassword decide which entry field ButtonClicked
     * shows.
     */
    private boolean         oldIsAreaBoundToPgm, isAlarmed, isAreaBoundToPgm, isPgmEnabled, askForPin, noSleepStay, usePassword;

    private int 					areaId;
    private ImageView             eyeBtn;
    private RelativeLayout pinContainer;
    private PinField                pin, pinTextualEdt;
    private CheckBox allZonesChk;
    /**
     * areaPin keeps the last entry accepted by HandlePin so the bypass request can send it; it is
     * only assigned when askForPin is true. currentAreaState falls back to "0" when the status
     * extra is missing, so Integer.parseInt always gets a number.
     */
    private String          areaPin,
                    currentAreaState;

    static final String TAG = "AREA_ACTION_ACTIVITY";
    static final boolean D = false;
    AreaStatusReceiver receiver = null;

    private AppCompatActivity   thisActivity = null;
    private int 				systemId;
    /**
     * Cleared by HandlePin so that later ButtonClicked calls return at once. Nothing in this class
     * sets it back to true.
     */
    private boolean clickableButtons = true;
    /**
     * Holds only the per-zone check boxes and never the "0" all-zones box. ShowFailedZones
     * rebuilds it, and itemSelect and bypassClickListener both walk it.
     */
    private final ArrayList<View> checks = new ArrayList<>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unregisters the receiver before the default back handling finishes the activity, so
        // replies arriving during teardown are not processed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {	CleanUp(); }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_area_action);

        thisActivity = this;
        // The receiver is registered before HandleOperation starts the status service, so the
        // GetPrimaryStatus reply cannot be missed.
        final IntentFilter statusFilter = new IntentFilter("lt.lanlelin.protegus2.area.widget");
        receiver = new AreaStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, statusFilter);

        Button bypassBtn = findViewById(R.id.bypassBtn);
        bypassBtn.setOnClickListener(bypassClickListener);
        bypassBtn.setText(Settings.getTranslation("systems.buttons.bypassZones"));

        pin = thisActivity.findViewById(R.id.pinNumericEdt);
        pin.setHint(Settings.getTranslation("mobileapp.labels.enterPinHint"));

        pinTextualEdt = thisActivity.findViewById(R.id.pinTextualEdt);
        pinTextualEdt.setHint(Settings.getTranslation("mobileapp.labels.enterPassHint"));

        // Back pressed while the keyboard is up, reported through PinField's IME-back listener,
        // abandons the whole action instead of only hiding the keyboard.
        pin.setOnEditTextImeBackListener((ctrl, text) -> {
            CleanUp();
            thisActivity.finish();
        });

        // Done on the keyboard submits through HandlePin. Returning true consumes the action so no
        // default editor handling follows.
        pin.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                HandlePin();
                return true;
            }

            return false;
        });

        pinTextualEdt.setOnEditTextImeBackListener((ctrl, text) -> {
            CleanUp();
            thisActivity.finish();
        });

        pinTextualEdt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                HandlePin();
                return true;
            }

            return false;
        });

        pinContainer = findViewById(R.id.pinContainer);
        TextView changingToLab = findViewById(R.id.changingToLab);
        changingToLab.setText(Settings.getTranslation("mobileapp.statuses.changingTo"));

        eyeBtn = findViewById(R.id.showPassBtn);
        eyeBtn.setOnClickListener(toggleEyeButton);
        // Tag value 0 means the numeric PIN is masked and 1 means it is shown; toggleEyeButton
        // flips it.
        eyeBtn.setTag(R.id.Pass_Visibility, 0);

        HandleOperation(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        CleanUp();
        super.onDestroy();
    }

    private void CleanUp()
    {
        // Nulling the field makes later calls do nothing. CleanUp can run from the back key, IME
        // back, a delayed exit and onDestroy within one lifetime.
        if (receiver != null) {LocalBroadcastManager.getInstance(resolveContext()).unregisterReceiver(receiver); receiver = null; }
    }

    private void ShowErrorAndExit(String message)
    {
        ShowError(message);
        // The message toast appears first and the activity closes two seconds later. Every fatal
        // error path goes through here.
        new Handler().postDelayed(() -> { CleanUp(); thisActivity.finish(); }, 2000);
    }

    private void ShowError(String message)
    {
        Toast.makeText(resolveContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the intent extras into fields. If the binding is already lost, it redraws the widget
     * and exits. Otherwise it shows the target icon and asks GetAreaStatus for the area's
     * settings; the reply is handled in AreaStatusReceiver.
     */
    private void HandleOperation(Intent intent)
    {
        String 			areaStatus = intent.getStringExtra("widgetIconIdExtra");
        String 		widgetType = intent.getStringExtra("widgetTypeExtra");
        areaId = intent.getIntExtra("targetIdExtra", 0);

        boolean alarmed = intent.getBooleanExtra("areaIdAlarmedExtra", false);
        isAreaBoundToPgm = intent.getBooleanExtra("areaIsBoundToPgmExtra", false);
        oldIsAreaBoundToPgm = intent.getBooleanExtra("oldAreaBoundToPgmExtra", false);
        noSleepStay = intent.getBooleanExtra("noStaySleepExtra", true);
        newAreaState = intent.getStringExtra("newAreaStateExtra");
        widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
        currentAreaState = areaStatus == null ? "0" : areaStatus;

        // The launch intent alone can show a lost PGM binding (old true, current false). The
        // widget is then redrawn and the activity exits without calling any service. isPgmEnabled
        // here is whatever the receiver last stored, which is false before any reply.
        if (oldIsAreaBoundToPgm && !isAreaBoundToPgm)
        {
            AreaWidget.updateWidget(resolveContext(), widgetId, alarmed, Integer.parseInt(currentAreaState), isAreaBoundToPgm, isPgmEnabled);
            ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.areaPgmUnbound"));
        }
        else
        {
            Context 			context = resolveContext();

            ImageView changingToImg = findViewById(R.id.changingToImg);

            // Only codes "1" to "4" set the preview image; any other value leaves it as laid out.
            if (newAreaState.contentEquals("1"))
                changingToImg.setImageResource(R.drawable.disarm_mini);
            else if (newAreaState.contentEquals("2"))
                changingToImg.setImageResource(R.drawable.arm_mini);
            else if (newAreaState.contentEquals("3"))
                changingToImg.setImageResource(R.drawable.stay_mini);
            else if (newAreaState.contentEquals("4"))
                changingToImg.setImageResource(R.drawable.sleep_mini);

            Intent getAreaStatusIntent = null;

            // Only "areaWidgetType" starts a status request. Any other type, or none, returns with
            // nothing pending and the activity left open.
            if (widgetType != null && widgetType.contentEquals("areaWidgetType"))
                getAreaStatusIntent = new Intent(context, GetAreaStatus.class);

            if (getAreaStatusIntent == null){
                DoLog("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. " + widgetType);
                return;
            }

            getAreaStatusIntent.setAction("get");
            getAreaStatusIntent.putExtra("androidWidgetidExtra", widgetId);
            getAreaStatusIntent.putExtra("targetIdExtra", areaId);
            // The receiver dispatches on the operationStepExtra of each reply, so this value
            // selects which branch will handle the answer.
            getAreaStatusIntent.putExtra("operationStepExtra", "GetPrimaryStatus");
            context.startService(getAreaStatusIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Any other action, or a null intent, is ignored and the current screen stays as it is.
        if (intent != null && intent.getAction() != null && intent.getAction().contentEquals("openShortcut"))
            HandleOperation(intent);
        else if (intent != null && intent.getAction() != null && intent.getAction().contentEquals("handleWidget"))
            HandleOperation(intent);
    }

    /**
     * Shows the icon for the resulting state after a successful change. An unrecognised code hides
     * the icon and shows the progress spinner instead.
     */
    private void SetMainIcon(String newState, boolean alarmed)
    {
        ImageView resultingStatusIcon = findViewById(R.id.resultingStatusImg);
        ProgressBar statusLoaderPrb = findViewById(R.id.statusLoaderPrb);

        if (newState.contentEquals("1"))
            resultingStatusIcon.setImageResource(R.drawable.disarm_mini);
        else if (newState.contentEquals("2"))
            resultingStatusIcon.setImageResource(R.drawable.arm_mini);
        else if (newState.contentEquals("3"))
            resultingStatusIcon.setImageResource(R.drawable.stay_mini);
        else if (newState.contentEquals("4"))
            resultingStatusIcon.setImageResource(R.drawable.sleep_mini);
        else
        {
            resultingStatusIcon.setVisibility(View.INVISIBLE);
            statusLoaderPrb.setVisibility(View.VISIBLE);
            return;
        }

        resultingStatusIcon.setVisibility(View.VISIBLE);
        statusLoaderPrb.setVisibility(View.INVISIBLE);
    }

    /**
     * Records the target state. It then either opens the entry field that matches usePassword and
     * raises the keyboard, or goes straight to HandlePin when no PIN is required.
     */
    private void ButtonClicked(String targetState)
    {
        if (!clickableButtons) { return; }

        newAreaState = targetState;

        if (askForPin)
        {
            pinContainer.setVisibility(View.VISIBLE);

            if (usePassword)
            {
                pinTextualEdt.setVisibility(View.VISIBLE);
                pin.setVisibility(View.INVISIBLE);
                pinTextualEdt.requestFocus();
            }
            else
            {
                pinTextualEdt.setVisibility(View.INVISIBLE);
                pin.setVisibility(View.VISIBLE);
                pin.requestFocus();
            }

            InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

            if (imm != null)
            {
                if (usePassword)
                    imm.showSoftInput(pinTextualEdt, InputMethodManager.SHOW_IMPLICIT);
                else
                    imm.showSoftInput(pin, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                // Without an input method service the user could not type a PIN, so the activity
                // closes.
                CleanUp();
                thisActivity.finish();
            }
        }
        else
            HandlePin();
    }

    /**
     * Locks the buttons, hides the entry panel, reads and checks the entry, then starts
     * SetAreaStatus with step "SendNewStatus". When askForPin is false, an empty PIN is sent and
     * areaPin is left untouched.
     */
    private void HandlePin()
    {
        // This is set before the length check, so even a rejected entry leaves buttons locked. A
        // retry comes back through the Done key, which calls HandlePin directly and never checks
        // this flag.
        clickableButtons = false;

        // Hidden first. The numeric length check below makes it visible again when the entry is
        // rejected.
        pinContainer.setVisibility(View.GONE);
        String enteredPin = "";

        if (askForPin)
        {
            InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

            if (imm != null)
            {
                if (usePassword)
                    imm.hideSoftInputFromWindow(pinTextualEdt.getWindowToken(), 0);
                else
                    imm.hideSoftInputFromWindow(pin.getWindowToken(), 0);
            }

            if (usePassword)
            {
                enteredPin = pinTextualEdt.getText().toString();
                pinTextualEdt.setVisibility(View.INVISIBLE);
            }
            else
            {
                enteredPin = pin.getText().toString();

                // A numeric PIN must be exactly 4 or 6 digits, so a 5-digit entry shows a toast,
                // nothing is sent and the field is shown again for another try. Passwords are not
                // length-checked.
                if (enteredPin.length() != 4 && enteredPin.length() != 6)
                {
                    Toast.makeText(resolveContext(), Settings.getTranslation("mobileapp.errors.pinTooShort"), Toast.LENGTH_LONG).show();
                    pinContainer.setVisibility(View.VISIBLE);
                    pin.setText("");
                    pin.requestFocus();
                    return;
                }

                pin.setVisibility(View.INVISIBLE);
            }

            areaPin = enteredPin;
        }

        // The reply to this request reaches the receiver's "SendNewStatus" branch.
        Intent setAreaStatusIntent = new Intent(resolveContext(), SetAreaStatus.class);
        setAreaStatusIntent.setAction("set");
        setAreaStatusIntent.putExtra("targetIdExtra", areaId);
        setAreaStatusIntent.putExtra("widgetIconIdExtra", newAreaState);
        setAreaStatusIntent.putExtra("areaPinExtra", enteredPin);
        setAreaStatusIntent.putExtra("androidWidgetidExtra", widgetId);
        setAreaStatusIntent.putExtra("operationStepExtra", "SendNewStatus");
        resolveContext().startService(setAreaStatusIntent);
    }

    private int DipToPx(int dipValue)
    {
        // Converts density-independent pixels for the current screen. On a display with density
        // 2.0, DipToPx(15) returns 30; the cast drops any fraction.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }

    /**
     * Builds one horizontal row per map entry, each with a check box and a label. The row, box and
     * label all carry the zone key and share itemSelect, so a tap anywhere on the row toggles it.
     * Key "0" becomes allZonesChk and the other keys go into checks. Row order follows the map's
     * iteration order, and for the receiver's HashMap that order is unspecified.
     */
    private void ShowFailedZones(Map<String, String> zones)
    {
        LinearLayout contentLayout = thisActivity.findViewById(R.id.contentLayout);
        // Clearing both the views and checks stops rows and boxes from a previous failure from
        // piling up.
        contentLayout.removeAllViews();
        checks.clear();

        int space = DipToPx(15);
        int border = DipToPx(1);

        TextView bypassTitleLab = thisActivity.findViewById(R.id.bypassTitleLab);
        bypassTitleLab.setText(Settings.getTranslation("systems.titles.bypassZones"));

        for (Map.Entry<String, String> entry : zones.entrySet())
        {
            LinearLayout sectionLayout = new LinearLayout(thisActivity);
            sectionLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sectionParams.setMargins(0, space, 0, 0);
            sectionLayout.setLayoutParams(sectionParams);
            sectionLayout.setTag(R.id.Zone_No, entry.getKey());
            sectionLayout.setOnClickListener(itemSelect);

            GradientDrawable sectionDrawable = new GradientDrawable();
            sectionDrawable.setColor(Color.WHITE);
            sectionDrawable.setStroke(border, Color.TRANSPARENT);
            sectionLayout.setBackground(sectionDrawable);

            CheckBox checkBox = new CheckBox(thisActivity);
            checkBox.setTag(R.id.Zone_No, entry.getKey());
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(DipToPx(28), DipToPx(28)));
            checkBox.setButtonDrawable(R.drawable.checkbox_override);

            sectionLayout.addView(checkBox);

            if (entry.getKey().contentEquals("0"))
            {
                allZonesChk = checkBox;
                checkBox.setOnClickListener(itemSelect);
            }
            else
            {
                checkBox.setOnClickListener(itemSelect);
                checks.add(checkBox);
            }

            TextView tV = new TextView(thisActivity);
            tV.setText(entry.getValue());
            tV.setTag(R.id.Zone_No, entry.getKey());
            tV.setOnClickListener(itemSelect);
            tV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tV.setTextColor(thisActivity.getResources().getColor(R.color.textColorBlack));
            tV.setPadding(DipToPx(10), 0, 0, 0);

            sectionLayout.addView(tV);

            contentLayout.addView(sectionLayout);
        }

        // callOnClick runs only the listener without toggling the box, so it is checked by hand
        // first. itemSelect then sees v == allZonesChk with state true, checks every zone and
        // enables the bypass button. This relies on the "0" entry that the receiver always adds.
        allZonesChk.setChecked(true);
        allZonesChk.callOnClick();

        thisActivity.findViewById(R.id.zoneContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Handles taps on rows, labels and boxes. A tap on key "0" or the all-zones box sets every
     * zone box to the all-zones state. Any other tap flips only the matching zone. The pass then
     * counts checked zones and keeps the all-zones box and the bypass button in step.
     */
    final View.OnClickListener itemSelect = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                String zoneNo = (String)v.getTag(R.id.Zone_No);

                int chained = 0;
                boolean allZonesState = false;

                if (zoneNo.contentEquals("0") || v == allZonesChk)
                {
                    chained = 1;

                    // A CheckBox toggles itself before onClick runs, so only a tap on the row or
                    // label flips allZonesChk here. Flipping it again for a direct tap would undo
                    // the user's click.
                    if (v != allZonesChk)
                        allZonesChk.setChecked(!allZonesChk.isChecked());

                    allZonesState = allZonesChk.isChecked();
                }

                int selCount = 0;

                for (int n=0; n<checks.size(); n++)
                {
                    CheckBox itemChk = (CheckBox)checks.get(n);
                    String itemId = (String)itemChk.getTag(R.id.Zone_No);

                    if (chained != 0)
                        itemChk.setChecked(allZonesState);
                    else if (zoneNo.contentEquals(itemId) && v != itemChk)
                        itemChk.setChecked(!itemChk.isChecked());

                    if (itemChk.isChecked())
                        selCount++;
                    else if (allZonesChk.isChecked())
                        allZonesChk.setChecked(false);
                }

                // Turning the last zone on by hand re-checks the all-zones box. With no zone rows
                // at all, 0 equals 0 and the box gets checked, but the bypass button below stays
                // disabled.
                if (selCount == checks.size())
                    allZonesChk.setChecked(true);

                Button bypassBtn = findViewById(R.id.bypassBtn);
                bypassBtn.setEnabled(selCount > 0);
            }
            catch (Exception ex) { if (ex.getMessage() != null) Toast.makeText(resolveContext(), "Klaida: " + ex.getMessage(), Toast.LENGTH_LONG).show(); }
        }
    };

    /**
     * Collects the keys of the checked zone boxes; "0" is never among them because its box is not
     * in checks. It sends them with the stored areaPin and systemId to BypassZones under step
     * "BypassZones", then hides the list.
     */
    final View.OnClickListener bypassClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ArrayList<String> zones = new ArrayList<>();

            for (int n=0; n<checks.size(); n++)
            {
                CheckBox itemChk = (CheckBox)checks.get(n);

                if (itemChk.isChecked())
                {
                    String itemId = (String)itemChk.getTag(R.id.Zone_No);
                    zones.add(itemId);
                }
            }

            Intent bypassDevicesIntent = new Intent(resolveContext(), BypassZones.class);
            bypassDevicesIntent.setAction("set");
            bypassDevicesIntent.putExtra("targetIdExtra", areaId);
            bypassDevicesIntent.putExtra("zones_to_bypass", zones);
            bypassDevicesIntent.putExtra("areaPinExtra", areaPin);
            bypassDevicesIntent.putExtra("systemIdExtra", systemId);
            bypassDevicesIntent.putExtra("operationStepExtra", "BypassZones");
            resolveContext().startService(bypassDevicesIntent);

            thisActivity.findViewById(R.id.zoneContainer).setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Switches only the numeric PIN field between plain and masked digits; pinTextualEdt is not
     * changed. It then asks the input method to show the keyboard again for whichever field is in
     * use.
     */
    private final View.OnClickListener toggleEyeButton = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int passVisible = (int)eyeBtn.getTag(R.id.Pass_Visibility);

            if (passVisible == 0)
            {
                eyeBtn.setTag(R.id.Pass_Visibility, 1);
                eyeBtn.setImageResource(R.drawable.pass_visible);
                pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
            }
            else
            {
                eyeBtn.setTag(R.id.Pass_Visibility, 0);
                eyeBtn.setImageResource(R.drawable.pass_hidden);
                pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }

            InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

            if (imm != null)
            {
                if (usePassword)
                    imm.showSoftInput(pinTextualEdt, InputMethodManager.SHOW_IMPLICIT);
                else
                    imm.showSoftInput(pin, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Prefers the application context, then falls back to the activity itself, then to
     * AppContext.get().
     */
    private Context resolveContext()
    {
        Context context = getApplicationContext();
        if (context == null) { context = thisActivity; }
        if (context == null) { context = AppContext.get(); }

        return context;
    }

    /**
     * Receives every reply on the area widget action and branches on operationStepExtra:
     * "GetPrimaryStatus", "SendNewStatus" or "BypassZones".
     */
    private class AreaStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String 			action = intent.getAction();

            if (action == null) { return; }
            if (!action.contentEquals("lt.lanlelin.protegus2.area.widget")) { return; }

            String operationStep = intent.getStringExtra("operationStepExtra");

            // A missing step or the value "None" is ignored, leaving the screen unchanged.
            if (operationStep == null || operationStep.contentEquals("None")) {
                return;
            }

            if (operationStep.contentEquals("GetPrimaryStatus"))
            {
                // The error extras are checked in a fixed order: errorExtra, connectionErrorExtra,
                // requestErrorExtra. The first one present ends the activity.
                if (intent.hasExtra("errorExtra"))
                {
                    ShowErrorAndExit(intent.getStringExtra("errorExtra"));
                    return;
                }
                else if (intent.hasExtra("connectionErrorExtra"))
                {
                    ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                else if (intent.hasExtra("requestErrorExtra"))
                {
                    ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.requestError") + " " + intent.getStringExtra("requestErrorExtra"));
                    return;
                }
                else
                {
                    // These values feed the later steps, because ButtonClicked, HandlePin and the
                    // bypass listener read the fields. A missing askForPinExtra defaults to true,
                    // so a PIN is requested.
                    String areaStatus = intent.getStringExtra("widgetIconIdExtra");
                    systemId = intent.getIntExtra("systemIdExtra", 0);
                    widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
                    areaId = intent.getIntExtra("targetIdExtra", 0);
                    askForPin = intent.getBooleanExtra("askForPinExtra", true);
                    noSleepStay = intent.getBooleanExtra("noStaySleepExtra", true);
                    isAlarmed = intent.getBooleanExtra("areaIdAlarmedExtra", false);
                    usePassword = intent.getBooleanExtra("usePasswordExtra", false);
                    isAreaBoundToPgm = intent.getBooleanExtra("areaIsBoundToPgmExtra", false);
                    isPgmEnabled = intent.getBooleanExtra("pgmIsEnabledExtra", false);
                    currentAreaState = areaStatus == null ? "0" : areaStatus;

                    // A PGM-bound area whose PGM is disabled is checked before the lost-binding
                    // case. Either way, the widget is redrawn with current values and the activity
                    // exits.
                    if (isAreaBoundToPgm && !isPgmEnabled)
                    {
                        AreaWidget.updateWidget(resolveContext(), widgetId, isAlarmed, Integer.parseInt(currentAreaState), isAreaBoundToPgm, isPgmEnabled);
                        ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.areaPgmDisabled"));
                    }
                    else if (oldIsAreaBoundToPgm && !isAreaBoundToPgm)
                    {
                        AreaWidget.updateWidget(resolveContext(), widgetId, isAlarmed, Integer.parseInt(currentAreaState), isAreaBoundToPgm, isPgmEnabled);
                        ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.areaPgmUnbound"));
                    }
                    else
                    {
                        // Replays the target state from the launch intent through ButtonClicked. A
                        // code outside "1" to "4" leaves the activity open with nothing sent.
                        if (newAreaState.contentEquals("2"))
                            ButtonClicked("2");
                        else if (newAreaState.contentEquals("1"))
                            ButtonClicked("1");
                        else if (newAreaState.contentEquals("3"))
                            ButtonClicked("3");
                        else if (newAreaState.contentEquals("4"))
                            ButtonClicked("4");
                    }
                }
            }
            else if (operationStep.contentEquals("SendNewStatus"))
            {
                // A rejected PIN keeps the activity open. The server message is shown, and the
                // cleared field for the current mode is shown again so Done can resend. An extra
                // that is present but false falls through to the checks below.
                if (intent.hasExtra("pinErrorExtra") && intent.getBooleanExtra("pinErrorExtra", false))
                {
                    ShowError(intent.getStringExtra("errorExtra"));

                    pinContainer.setVisibility(View.VISIBLE);

                    if (usePassword)
                    {
                        pin.setVisibility(View.INVISIBLE);
                        pinTextualEdt.setVisibility(View.VISIBLE);
                        pinTextualEdt.setText("");
                        pinTextualEdt.requestFocus();
                    }
                    else
                    {
                        pin.setVisibility(View.VISIBLE);
                        pinTextualEdt.setVisibility(View.INVISIBLE);
                        pin.setText("");
                        pin.requestFocus();
                    }
                }
                else if (intent.hasExtra("errorExtra"))
                {
                    ShowErrorAndExit(intent.getStringExtra("errorExtra"));
                }
                else if (intent.hasExtra("connectionErrorExtra"))
                {
                    ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.connectionErrorTryAgain"));
                }
                else if (intent.hasExtra("requestErrorExtra"))
                {
                    ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.requestError") + " " + intent.getStringExtra("requestErrorExtra"));
                }
                else if (intent.hasExtra("area_failed_zones"))
                {
                    // The JSON object's names are zone keys and its values are labels. For
                    // example, {"5":"Door","7":"Window"} becomes "0" mapped to the bypass-all
                    // label, plus "5" and "7". A JSON key "0" would replace the bypass-all label
                    // because it is put later.
                    try
                    {
                        String area_failed_zones = intent.getStringExtra("area_failed_zones");

                        JSONObject failed_zones = new JSONObject(area_failed_zones);
                        JSONArray keys = failed_zones.names();

                        Map<String, String> items = new HashMap<>();
                        items.put("0", Settings.getTranslation("mobileapp.buttons.bypassAll"));

                        if (keys != null)
                            for (int i = 0; i < keys.length(); ++i)
                                items.put(keys.getString(i), failed_zones.getString(keys.getString(i)));

                        ShowFailedZones(items);
                    }
                    catch (Exception ex) { if (ex.getMessage() != null) ShowErrorAndExit(ex.getMessage()); }
                }
                else
                {
                    // Success: shows the resulting icon and redraws the widget with the new state
                    // (newAreaState must be numeric for parseInt). The activity closes after one
                    // second.
                    SetMainIcon(newAreaState, isAlarmed);
                    AreaWidget.updateWidget(resolveContext(), widgetId, isAlarmed, Integer.parseInt(newAreaState), isAreaBoundToPgm, isPgmEnabled);

                    new Handler().postDelayed(() -> {
                        CleanUp();
                        thisActivity.finish();
                    }, 1000);
                }
            }
            else if (operationStep.contentEquals("BypassZones"))
            {
                // A successful bypass calls HandlePin again. HandlePin re-reads the entry field,
                // whose text was not cleared after the earlier send, and posts another
                // "SendNewStatus" request.
                if (intent.hasExtra("errorExtra"))
                    ShowErrorAndExit(intent.getStringExtra("errorExtra"));
                else if (intent.hasExtra("connectionErrorExtra"))
                    ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.connectionErrorTryAgain"));
                else if (intent.hasExtra("requestErrorExtra"))
                    ShowErrorAndExit(Settings.getTranslation("mobileapp.errors.requestError") + " " + intent.getStringExtra("requestErrorExtra"));
                else
                    HandlePin();
            }
        }
    }

    private static void DoLog(String logStr)
    {
    }
}
