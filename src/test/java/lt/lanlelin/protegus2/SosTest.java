/*
 * Tests the SOS widget from setup to send. Before each test, setUpWidget logs in, grants location
 * access, simulates a position, and creates, configures and taps a widget for the Garage area,
 * which launches the countdown screen. Each test then moves the main looper clock forward to run
 * the countdown. The reactions and coordinates the portal records, and the toast shown, decide
 * each case: a send, a cancel, leaving the screen, a second tap, a refusal and an unreachable
 * portal.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import lt.lanlelin.protegus2.sos_widget.SosActionActivity;
import lt.lanlelin.protegus2.sos_widget.SosWidget;
import lt.lanlelin.protegus2.sos_widget.SosWidgetConfigureActivity;
import portal.Portal;

/** Job 21: the SOS widget. */
public class SosTest extends AppTestBase {

    /**
     * Set by setUpWidget for every test. sos is the intent the widget tap produced and is reused
     * to deliver a second tap, while controller and screen hold the Garage countdown activity.
     */
    private AppWidgetManager widgets;
    private Intent sos;
    private ActivityController<SosActionActivity> controller;
    private SosActionActivity screen;

    @Before
    public void setUpWidget() {
        logIn();
        useLanguage("en");
        widgetProviderUnderTest(SosWidget.class);
        widgets = AppWidgetManager.getInstance(app);
        // Permission and position come before the countdown starts, so the sent reaction can carry
        // coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        simulateLocation();
        controller = countdownFor("Garage");
        screen = controller.get();
    }

    /** A new SOS widget for the area, tapped. */
    private ActivityController<SosActionActivity> countdownFor(String area) {
        // The widget must exist in the manager before its configure screen can bind it to the area
        // chosen by row label; add_button saves the choice.
        int id = shadowOf(widgets).createWidget(SosWidget.class, R.layout.sos_widget);
        SosWidgetConfigureActivity configure = launch(SosWidgetConfigureActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();
        AreaWidgetTest.row(configure, area).performClick();
        configure.findViewById(R.id.add_button).performClick();

        // Tapping the icon only records the started intent, so it is taken, checked and launched
        // by hand.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_icon).performClick();
        sos = nextActivity();
        assertEquals(SosActionActivity.class.getName(), sos.getComponent().getClassName());
        return launch(SosActionActivity.class, sos);
    }

    @Test
    public void afterTheCountdownTheSosIsSentWithThePosition() {
        // Six seconds takes the countdown past its end, and runUntil keeps processing until the
        // portal has recorded exactly one coordinates entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(AndroidHost.runUntil(() -> Portal.state().getAsJsonArray("coordinates").size() == 1));
        JsonObject reaction = Portal.state().getAsJsonArray("reactions").get(0).getAsJsonObject();
        // The reaction carries the system and area ids sent for Garage, and the simulated
        // latitude.
        assertEquals("1", reaction.get("system_id").getAsString());
        assertEquals("2", reaction.get("area_id").getAsString());
        assertEquals("54.6872", reaction.get("lat").getAsString());
        assertEquals("SOS sent", toast());
        // Three more seconds after the success toast, the screen must have closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelledCountdownSendsNothing() {
        // Cancelling at two seconds, well inside the countdown, and then running six more seconds
        // plus any background work must send nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.cancelSosBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AndroidHost.run();
        assertTrue(screen.isFinishing());
        assertEquals(0, Portal.state().getAsJsonArray("reactions").size());
    }

    @Test
    public void leavingDuringTheCountdownSendsNothing() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back followed by the full pause, stop and destroy cycle stands for leaving the screen;
        // the countdown must not fire afterwards.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AndroidHost.run();
        assertEquals(0, Portal.state().getAsJsonArray("reactions").size());
    }

    @Test
    public void aSecondTapDuringTheCountdownSendsOneSos() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // newIntent delivers the same widget intent to the running screen, like a second tap, and
        // the test still expects a single reaction.
        controller.newIntent(sos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AndroidHost.run();
        assertEquals(1, Portal.state().getAsJsonArray("reactions").size());
    }

    @Test
    public void aRefusalWithoutATextIsNoSuccess() {
        // The Garage countdown is cancelled first, so only the Reception SOS can produce a toast;
        // a refusal from the portal that carries no text must still be reported as a failure, with
        // an empty reason.
        screen.findViewById(R.id.cancelSosBtn).performClick();
        countdownFor("Reception");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AndroidHost.run();
        assertEquals("Request failed: ", toast());
    }

    @Test
    public void anUnreachablePortalIsReported() {
        // With the portal stopped, the send fails to connect and the connection-error toast must
        // appear instead of the failure text.
        Portal.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AndroidHost.run();
        assertEquals("Connection error, try again", toast());
    }
}
