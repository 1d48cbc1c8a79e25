/*
 * Robolectric tests of the area home-screen widget and of the area control it opens. In the
 * configure screen the user picks one of the portal's areas, and that area is bound to a widget
 * id; the shadow AppWidgetManager keeps the views drawn for each id, and the tests read those
 * views back by view id. Later steps resize the widget through option bundles, push a state change
 * for an area and tap widget buttons. Those buttons start AreaActionActivity, which asks for a
 * PIN, offers open zones for bypass and writes the new status to Portal, whose JSON state the
 * tests inspect. setUpWidgets must run before each test because it logs in, selects English and
 * registers the provider, so every text check compares English strings.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import lt.lanlelin.protegus2.services.React;
import portal.Portal;

/** Jobs 18 and 19: the area widget and area control. */
public class AreaWidgetTest extends AppTestBase {

    /**
     * Set up fresh for each test. Its shadow records the last views drawn for every widget id that
     * the tests create.
     */
    private AppWidgetManager widgets;

    @Before
    public void setUpWidgets() {
        logIn();
        useLanguage("en");
        widgetProviderUnderTest(AreaWidget.class);
        widgets = AppWidgetManager.getInstance(app);
        // Makes each update inflate the views anew rather than reapply them onto the old ones. A
        // view dropped by a new layout, such as a button that a resize removes, is then truly
        // gone, and findViewById returns null for it.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Starts the configure screen the way a launcher does, with the widget id in the standard
     * extra, and returns the started activity.
     */
    private AreaWidgetConfigureActivity configure(int widgetId) {
        return launch(AreaWidgetConfigureActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).get();
    }

    /** The row of the list that shows this area name, or null. */
    static View row(Activity screen, String name) {
        // Each row is a ViewGroup whose third child groups the texts, and the second of those
        // texts is the area name. The first matching row is returned, so duplicate names resolve
        // to the earliest row. A row laid out differently makes the casts or getChildAt fail.
        ViewGroup list = screen.findViewById(R.id.contentLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(2);
            if (((TextView) texts.getChildAt(1)).getText().toString().equals(name))
                return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Binds a new widget of the small layout to an area through the real configure flow. The area
     * must still be offered; otherwise row returns null and performClick throws a
     * NullPointerException.
     */
    private int widgetFor(String area) {
        int id = shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b);
        AreaWidgetConfigureActivity screen = configure(id);
        row(screen, area).performClick();
        screen.findViewById(R.id.add_button).performClick();
        return id;
    }

    /**
     * Reads from the widget's latest drawn views. A view missing from the current layout makes
     * this throw rather than return an empty string.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Add stays disabled until a row is picked. After Add the screen finishes with RESULT_OK and
     * the widget shows the area's name, status and the action its button offers.
     */
    @Test
    public void anAreaPickedFromThePortalsListIsDrawnOnTheWidget() {
        int id = shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b);
        AreaWidgetConfigureActivity screen = configure(id);
        assertFalse(screen.findViewById(R.id.add_button).isEnabled());
        assertNotNull(row(screen, "Garage"));
        row(screen, "House").performClick();
        screen.findViewById(R.id.add_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("House", text(id, R.id.area_widget_name_text));
        assertEquals("Disarmed", text(id, R.id.areaWidgetMiniStatusLab));
        assertEquals("Arm", text(id, R.id.areaWidgetArmLab));

        // An area that has a widget is not offered again.
        AreaWidgetConfigureActivity second = configure(shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b));
        assertNull(row(second, "House"));
        // With House gone, Garage becomes the first row, and the first row is drawn without a
        // background.
        assertNull("the first row shown has no top border", row(second, "Garage").getBackground());
    }

    @Test
    public void withoutALoginTheWidgetAsksForOne() {
        // An empty token counts as logged out, so the configure screen shows the login panel in
        // place of the area list.
        Settings.set(Constants.setting_TOKEN, "");
        AreaWidgetConfigureActivity screen = configure(shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.areaListContainer).getVisibility());
        screen.findViewById(R.id.loginBtn).performClick();
        // Login opens the main activity, and the configure result stays RESULT_CANCELED, so no
        // widget is confirmed.
        assertEquals(FullscreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void anUnreachablePortalShowsTheFailureToRetry() {
        // With the portal stopped, the area request cannot succeed. Eleven seconds of main-looper
        // time are let pass before the failure label must be visible.
        Portal.stop();
        AreaWidgetConfigureActivity screen = configure(shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.failureLab).getVisibility());
    }

    @Test
    public void whenEveryAreaHasAWidgetNoneIsOffered() {
        // These three calls take every area the portal lists, so the fourth configure screen has
        // no rows and shows the empty message.
        widgetFor("House");
        widgetFor("Garage");
        widgetFor("Reception");
        AreaWidgetConfigureActivity screen = configure(shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b));
        assertEquals("No areas found", ((TextView) screen.findViewById(R.id.loadingMessage)).getText().toString());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentLayout)).getChildCount());
    }

    @Test
    public void anAreaThePortalDoesNotKnowGivesARequestError() {
        // Area id 99 is not among the portal's areas, and the failed request's HTTP status appears
        // in the toast.
        Intent intent = new Intent(app, AreaActionActivity.class).putExtra(Constants.Extras.targetId, 99)
                .putExtra(Constants.Extras.WIDGET_TYPE, Constants.WidgetTypes.AREA).putExtra(Constants.Extras.newAreaState, "1");
        launch(AreaActionActivity.class, intent);
        assertEquals("Request failed: 404", toast());
    }

    @Test
    public void theLayoutFollowsTheSizeAndTheState() {
        // Garage in the small layout shows its status but has no view for the last person.
        int id = widgetFor("Garage");
        // Garage: armed and alarmed, away instead of sleep, no stay and sleep buttons.
        assertEquals("Armed", text(id, R.id.areaWidgetMiniStatusLab));
        assertNull(shadowOf(widgets).getViewFor(id).findViewById(R.id.areaWidgetLastPersonLab));

        // Width 250 and height 200 select a larger layout. It has no stay button, adds an arrow to
        // the name and shows the last-status time.
        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        new AreaWidget().onAppWidgetOptionsChanged(app, widgets, id, tall);
        assertNull("two buttons only", shadowOf(widgets).getViewFor(id).findViewById(R.id.areaWidgetStayBtn));
        assertEquals("Garage >", text(id, R.id.area_widget_name_text));
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.areaWidgetLastStatusTimeLab).getVisibility());

        // A push for the area: now set to away by Jonas, at 10:30 UTC, shown in 12-hour time.
        Settings.set(Constants.SettingParams.dateTimeFormat, 3);
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        try {
            // Pushes status 4 for area 2 (Garage), with a time in epoch seconds and a person.
            // AndroidHost.run then drains the redraw that this queues.
            AreaWidget.updateWidgetByArea(app, 2, false, 4, false, false, 1765967400L, "Jonas");
            AndroidHost.run();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        assertEquals("Away", text(id, R.id.areaWidgetMiniStatusLab));
        assertEquals("by Jonas", text(id, R.id.areaWidgetLastPersonLab));
        assertEquals("10:30 AM", text(id, R.id.areaWidgetLastStatusTimeLab));

        // Width 200 and height 100 give House a layout with a stay button but no last-person view.
        int house = widgetFor("House");
        Bundle wide = new Bundle();
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        new AreaWidget().onAppWidgetOptionsChanged(app, widgets, house, wide);
        assertEquals("Set stay", text(house, R.id.areaWidgetStayLab));
        assertNull(shadowOf(widgets).getViewFor(house).findViewById(R.id.areaWidgetLastPersonLab));
    }

    /**
     * Clicking the widget button fires its pending intent, which Robolectric records as the next
     * started activity. The helper checks that this activity is the area control and then launches
     * it with that same intent.
     */
    private AreaActionActivity tap(int widgetId, int button) {
        shadowOf(widgets).getViewFor(widgetId).findViewById(button).performClick();
        Intent action = nextActivity();
        assertEquals(AreaActionActivity.class.getName(), action.getComponent().getClassName());
        return launch(AreaActionActivity.class, action).get();
    }

    /**
     * Fires the keyboard's Done action as a user would, then drains queued work so the PIN check
     * and any request it starts have finished before the caller asserts.
     */
    private static void enterPin(AreaActionActivity screen, String pin) {
        PinField field = screen.findViewById(R.id.pinNumericEdt);
        field.setText(pin);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AndroidHost.run();
    }

    @Test
    public void armingAsksForThePinBypassesOpenZonesAndUpdatesTheWidget() {
        int id = widgetFor("House");
        AreaActionActivity screen = tap(id, R.id.areaWidgetArmBtn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pinContainer).getVisibility());

        enterPin(screen, "12345");
        assertEquals("The PIN must have 4 or 6 digits", toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pinContainer).getVisibility());
        assertEquals("", ((TextView) screen.findViewById(R.id.pinNumericEdt)).getText().toString());
        enterPin(screen, "9999");
        assertEquals("Wrong PIN", toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pinContainer).getVisibility());
        // Index 0 of the portal's area array is House. Status 1 here means the wrong PIN changed
        // nothing.
        assertEquals(1, Portal.state().getAsJsonArray("areas").get(0).getAsJsonObject().get("status").getAsInt());

        enterPin(screen, "1234");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zoneContainer).getVisibility());
        // The zone list holds three rows: one entry for all zones plus the two open zones.
        assertEquals("all zones and the two open ones", 3, ((ViewGroup) screen.findViewById(R.id.contentLayout)).getChildCount());
        screen.findViewById(R.id.bypassBtn).performClick();
        AndroidHost.run();

        JsonObject house = Portal.state().getAsJsonArray("areas").get(0).getAsJsonObject();
        // Status 2 and the last person come from the bypass request. The widget is redrawn as
        // Armed at once, and the control closes only after two more seconds.
        assertEquals(2, house.get("status").getAsInt());
        assertEquals("Jonas", house.get("last_person").getAsString());
        assertEquals("Armed", text(id, R.id.areaWidgetMiniStatusLab));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disarmingWithoutAPinNeedsNoEntry() {
        // Garage disarms without a PIN: the PIN panel stays hidden and the request goes out at
        // launch. Index 1 of the areas array is Garage.
        int id = widgetFor("Garage");
        AreaActionActivity screen = tap(id, R.id.areaWidgetDisarmBtn);
        assertEquals(View.GONE, screen.findViewById(R.id.pinContainer).getVisibility());
        assertEquals(1, Portal.state().getAsJsonArray("areas").get(1).getAsJsonObject().get("status").getAsInt());
        assertEquals("Disarmed", text(id, R.id.areaWidgetMiniStatusLab));
    }

    @Test
    public void anAreaBoundToADisabledOutputIsLocked() {
        // Reception's arm button gets no click listener. The control is therefore started directly
        // with area 3 and state "2" to show that it refuses with a toast and closes within three
        // seconds.
        int id = widgetFor("Reception");
        assertFalse(shadowOf(widgets).getViewFor(id).findViewById(R.id.areaWidgetArmBtn).hasOnClickListeners());
        Intent intent = new Intent(app, AreaActionActivity.class).putExtra(Constants.Extras.targetId, 3).putExtra(Constants.Extras.WIDGET_ID, id)
                .putExtra(Constants.Extras.WIDGET_TYPE, Constants.WidgetTypes.AREA).putExtra(Constants.Extras.newAreaState, "2");
        AreaActionActivity screen = launch(AreaActionActivity.class, intent).get();
        assertEquals("The output of this area is disabled", toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnreachablePortalEndsTheAreaControl() {
        int id = widgetFor("Garage");
        // The portal is stopped only after the widget exists, so the tap itself is the request
        // that fails. The control shows the connection error and closes.
        Portal.stop();
        AreaActionActivity screen = tap(id, R.id.areaWidgetDisarmBtn);
        assertEquals("Connection error, try again", toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aClosedControlIgnoresALateReply() {
        // The activity is created and destroyed before the failed request reports back. Draining
        // afterwards must produce no toast, because a closed screen drops the late reply.
        Portal.stop();
        Intent intent = new Intent(app, AreaActionActivity.class).putExtra(Constants.Extras.targetId, 2)
                .putExtra(Constants.Extras.WIDGET_TYPE, Constants.WidgetTypes.AREA).putExtra(Constants.Extras.newAreaState, "1");
        Robolectric.buildActivity(AreaActionActivity.class, intent).setup().pause().stop().destroy();
        AndroidHost.run();
        assertNull(toast());
    }

    @Test
    public void theReactServiceSendsAReaction() {
        // The React service runs synchronously for system 1 and area 2. The portal's first
        // recorded reaction carries that area id and the location value the service sent.
        AndroidHost.runService(new Intent(app, React.class).putExtra(Constants.Extras.SYSTEM_ID, 1).putExtra(Constants.Extras.targetId, 2));
        JsonObject reaction = Portal.state().getAsJsonArray("reactions").get(0).getAsJsonObject();
        assertEquals("2", reaction.get("area_id").getAsString());
        assertEquals("-400.0", reaction.get("lat").getAsString());
    }
}
