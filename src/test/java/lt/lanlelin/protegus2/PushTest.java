/*
 * Drives the push-message service with message intents shaped like the messaging library's and
 * checks what it posts: each notification's channel, title, text, icon and page-opening intent, a
 * notification id counter that wraps, widget updates for status messages, and the service that
 * opens a pushed path. push builds one message from key and value pairs and runs it, and
 * notifications reads back what the shadowed notification manager holds. Tests index that list in
 * the order of their push calls, so they rely on it keeping posting order.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;

import java.util.List;

import lt.lanlelin.protegus2.services.FcmService;
import lt.lanlelin.protegus2.services.OpenNotification;

/** Job 17: push messages. */
public class PushTest extends AppTestBase {

    /**
     * Sends one message to FcmService as the messaging library would deliver it: the message
     * action, a sender extra, and the data as alternating key and value strings, so
     * push("message", "one") adds the single extra message=one. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    private void push(String... data) {
        Intent message = new Intent(app, FcmService.class).setAction(FirebaseMessagingService.ACTION_MESSAGE).putExtra("from", "push-service");
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        // The service is run and AndroidHost.run follows, so callers can assert on notifications
        // and widgets as soon as push returns.
        AndroidHost.runService(message);
        AndroidHost.run();
    }

    /**
     * Index 0, 1 and 2 are read as the first, second and third push, so the tests depend on this
     * list keeping posting order.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void anAlertBecomesANotificationThatOpensItsPage() {
        // sound=true together with a customSound picks the alert channel, and path is the page the
        // notification must open.
        push("message", "Alarm in House", "systemName", "Home", "sound", "true", "customSound", "customSound.wav", "path", "/events/12");
        Notification alert = notifications().get(0);
        assertEquals("protegus_3_alert_1", alert.getChannelId());
        assertEquals("Home", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alarm in House", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notif_icon, alert.getSmallIcon().getResId());
        // The sound belongs to the channel, not the notification, so it is read from the channel;
        // it is the app's raw alert resource whatever file customSound names.
        assertEquals("android.resource://lt.lanlelin.protegus2/" + R.raw.alert,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("protegus_3_alert_1").getSound().toString());

        // The content intent is a PendingIntent, and the shadow returns the intent it wraps, which
        // must start FullscreenActivity with the pushed path.
        Intent opens = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(FullscreenActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("/events/12", opens.getStringExtra(Constants.PATH_KEY));

        // A second notification opens its own page, and the first one still opens /events/12.
        push("message", "Alarm in Garage", "path", "/events/13");
        // Checking index 0 again after the second push shows that the second notification did not
        // overwrite the first one's extras.
        assertEquals("/events/13", shadowOf(notifications().get(1).contentIntent).getSavedIntent().getStringExtra(Constants.PATH_KEY));
        assertEquals("/events/12", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra(Constants.PATH_KEY));
    }

    @Test
    public void aLaterStartKeepsTheAlertChannel() {
        // The app is started both before and after the alert push, so a later start must leave the
        // alert channel the push created in place.
        startApp();
        push("message", "Alarm in House", "sound", "true", "customSound", "customSound.wav");
        startApp();
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("protegus_3_alert_1"));
    }

    @Test
    public void theChannelFollowsTheSound() {
        // One push per case: no sound extra gives the muted channel, sound=true alone gives the
        // sound channel, and sound=true with any customSound gives the alert channel.
        push("message", "quiet");
        push("message", "default sound", "sound", "true");
        push("message", "alert sound", "sound", "true", "customSound", "other.wav");
        assertEquals("protegus_3_muted", notifications().get(0).getChannelId());
        assertEquals("protegus_3_sound", notifications().get(1).getChannelId());
        assertEquals("protegus_3_alert_1", notifications().get(2).getChannelId());
        // Without systemName, the title falls back to the app name.
        assertEquals(app.getString(R.string.app_name), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationIdsGoRoundAfter500() {
        // Seeded at 499, the stored counter reads 1 after three pushes, so it goes back round
        // instead of growing past 500; three separate notifications show that no push reused an id
        // still in use.
        Settings.set("notification_id", 499);
        push("message", "one");
        push("message", "two");
        push("message", "three");
        SharedPreferences settings = Settings.get();
        assertEquals(1, settings.getInt("notification_id", -1));
        assertEquals(3, notifications().size());
    }

    @Test
    public void outputAndAreaMessagesUpdateTheWidgets() {
        widgetProviderUnderTest(AreaWidget.class);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Views are rebuilt on every update, so getViewFor returns what the last update drew
        // rather than an older copy.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        int output = shadowOf(widgets).createWidget(SwitchWidget.class, R.layout.switch_widget);
        // Each widget keeps its settings in a preference file named widget_PREFIX plus its id.
        // Here the output widget is bound to output 5, named Gate, and the area widget below to
        // area 2, named Garage, with icon 1.
        app.getSharedPreferences(Constants.widget_PREFIX + output, Context.MODE_PRIVATE).edit()
                .putInt(Constants.Extras.targetId, 5).putString(Constants.Extras.targetName, "Gate").apply();
        int area = shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget_r1_2b);
        app.getSharedPreferences(Constants.widget_PREFIX + area, Context.MODE_PRIVATE).edit()
                .putInt(Constants.Extras.targetId, 2).putString(Constants.Extras.targetName, "Garage").putString(Constants.Extras.iconId, "1").apply();

        // A pgm message for id 5 with on=1 must store pgmState true for that widget, and an area
        // message for id 2 with status 2 must show Armed on the area widget.
        push("type", "pgm", "id", "5", "on", "1", "icon_number", "3");
        push("type", "area", "id", "2", "status", "2", "alarmed", "true", "last_person_name", "Jonas", "status_time", "1765967400");

        assertTrue(app.getSharedPreferences(Constants.widget_PREFIX + output, Context.MODE_PRIVATE).getBoolean(Constants.Extras.pgmState, false));
        assertEquals("Gate", ((TextView) shadowOf(widgets).getViewFor(output).findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals("Armed", ((TextView) shadowOf(widgets).getViewFor(area).findViewById(R.id.areaWidgetMiniStatusLab)).getText().toString());
        // Status messages only update widgets and post no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void openNotificationOpensThePath() {
        // OpenNotification is run directly with a path. It must start FullscreenActivity with that
        // path, and NEW_TASK is needed because an activity started from a non-activity context
        // must carry that flag.
        AndroidHost.runService(new Intent(app, OpenNotification.class).putExtra(Constants.PATH_KEY, "/events/3"));
        Intent opened = nextActivity();
        assertEquals(FullscreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/events/3", opened.getStringExtra(Constants.PATH_KEY));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
