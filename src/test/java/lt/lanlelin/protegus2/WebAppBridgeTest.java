/*
 * Calls the bridge methods (jsi) directly, as the web app would, on an app started before each
 * test, and checks what follows: stored settings, where requests go, back-button handling, file
 * downloads, and the javascript: calls the app makes into the page, which RecordingWebView
 * records. Many bridge calls finish in background work, so tests call AndroidHost.run before
 * asserting. jsi.loaded marks the point from which the app calls into the page, as the log and
 * push-token tests show.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.services.FcmService;
import portal.Portal;

/** Jobs 5 to 9 and 11: what the web app asks of the app through the jsi bridge. */
public class WebAppBridgeTest extends AppTestBase {

    @Before
    public void startWebApp() {
        startApp();
    }

    @Test
    public void theLoginTokenIsKeptAndSentWithEveryRequest() throws Exception {
        // Before any token, a request reaches the portal but comes back as not logged in; after
        // onNewToken the token is stored and the same request succeeds, so the token travels with
        // requests.
        assertFalse(RequestFactory.get().getAreaList("area").execute().body().getLoggedIn());
        jsi.onNewToken(TOKEN);
        assertEquals(TOKEN, Settings.get().getString(Constants.setting_TOKEN, ""));
        assertTrue(RequestFactory.get().getAreaList("area").execute().body().isSuccess());
    }

    @Test
    public void theRegionSwitchesTheBackend() throws Exception {
        // An unknown host makes the next request throw IOException, which shows the client
        // switched at once; localhost brings back the local portal.
        jsi.setRegion("no-such-region.example");
        try {
            RequestFactory.get().checkConnection().execute();
            throw new AssertionError("the old backend answered");
        } catch (java.io.IOException expected) {
            // That host is not known here.
        }
        jsi.setRegion("localhost");
        assertTrue(RequestFactory.get().checkConnection().execute().isSuccess());
    }

    @Test
    public void theDateTimeFormatIsKept() {
        jsi.setDateTimeFormat(3);
        assertEquals(3, Settings.get().getInt(Constants.SettingParams.dateTimeFormat, 0));
    }

    @Test
    public void theBackButtonFollowsTheWebApp() throws Exception {
        // With no back button type set, back neither calls the page nor closes the activity.
        activity.onBackPressed();
        assertTrue(RecordingWebView.calls("backJsi.doBack").isEmpty());
        assertFalse(activity.isFinishing());

        // With normal, each press goes to the page's doBack; with close, the first press only
        // warns and the second finishes the activity.
        jsi.setBackButtonType("normal");
        activity.onBackPressed();
        assertEquals(1, RecordingWebView.calls("backJsi.doBack").size());

        jsi.setBackButtonType("close");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardEventsAndLogLinesReachTheWebApp() {
        // The keyboard state is passed as a boolean argument in the javascript: call.
        activity.onKeyboardVisibilityChanged(true);
        assertTrue(RecordingWebView.calls("keyboardJsi.onKeyboardEvent").get(0).endsWith("(true);"));

        // A line logged before loaded is not kept for later. One logged after is sent with its
        // quotes escaped for a single-quoted JavaScript string, message first and tag second.
        activity.doLog("Test", "before the web app loaded");
        jsi.loaded();
        activity.doLog("Test", "after 'loading'");
        AndroidHost.run();
        String log = String.join("\n", RecordingWebView.calls("phoneStateJsi.log"));
        assertFalse(log.contains("before the web app loaded"));
        assertTrue(log, log.contains("log('after \\'loading\\'','Test');"));
    }

    @Test
    public void liveStatusEventsArePassedToTheWebAppUntilClosed() throws Exception {
        jsi.onNewToken(TOKEN);
        jsi.loaded();
        // The socket parameters arrive as JSON with the port, the token and client options, and
        // the app connects to the portal's socket port with them.
        jsi.onSocketParamsGot("{\"port\":" + Portal.SOCKET_PORT + ",\"token\":\"" + TOKEN + "\",\"clientOptions\":{\"version\":2,\"user\":7}}");
        // Area changes made through the portal come back on the socket once it is connected.
        assertTrue(AndroidHost.runUntil(() -> {
            // The area is changed on every try, because changes made before the socket connects
            // are not passed on.
            changeArea();
            return !RecordingWebView.calls("statusJsi.onArea").isEmpty();
        }));
        assertTrue(RecordingWebView.calls("statusJsi.onArea").get(0).contains("area_id"));
        // A system event must arrive as well as the area event.
        assertTrue(AndroidHost.runUntil(() -> !RecordingWebView.calls("statusJsi.onSystem").isEmpty()));

        // After onSocketClose and a pause for events already on their way, the area call count is
        // taken, and a further change must not add to it.
        jsi.onSocketClose();
        Thread.sleep(500);
        AndroidHost.run();
        int seen = RecordingWebView.calls("statusJsi.onArea").size();
        changeArea();
        Thread.sleep(500);
        AndroidHost.run();
        assertEquals(seen, RecordingWebView.calls("statusJsi.onArea").size());
    }

    /**
     * Changes area 2 through the portal API and waits 100 ms for the event; checked exceptions
     * become RuntimeException so it can run inside the runUntil lambda.
     */
    private static void changeArea() {
        try {
            RequestFactory.get().setAreaStatus(2, "", "1").execute();
            Thread.sleep(100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void thePushTokenReachesTheWebApp() {
        // Asking for the push token before loaded makes no call into the page.
        jsi.requestFcmToken();
        AndroidHost.run();
        assertTrue("not before the web app loaded", RecordingWebView.calls("phoneStateJsi.setFcmToken").isEmpty());

        jsi.loaded();
        AndroidHost.run();
        // After loaded the token reaches the page, and a second request must send exactly the same
        // call again.
        String first = RecordingWebView.calls("phoneStateJsi.setFcmToken").get(0);
        jsi.requestFcmToken();
        AndroidHost.run();
        assertEquals(first, RecordingWebView.calls("phoneStateJsi.setFcmToken").get(1));

        // A new token from the messaging service is sent to the page at once and used for later
        // requests.
        AndroidHost.runService(new Intent(app, FcmService.class).setAction(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "renewed-token"));
        AndroidHost.run();
        assertTrue(RecordingWebView.calls("phoneStateJsi.setFcmToken").get(2).contains("setFcmToken('renewed-token',"));
        jsi.requestFcmToken();
        AndroidHost.run();
        assertTrue("the web app's next request gets the new token", RecordingWebView.calls("phoneStateJsi.setFcmToken").get(3).contains("setFcmToken('renewed-token',"));
    }

    @Test
    public void iconListsAreDownloadedAndTheirVersionKept() {
        jsi.loaded();
        AndroidHost.run();
        // On loaded the app asks the page for icon paths more than once; the second call asks for
        // pgm icons at version 0, since no version is stored yet.
        assertTrue(RecordingWebView.calls("phoneStateJsi.getIconPaths").get(1).contains("('pgm','0')"));

        // Each pgm entry gives on and off image paths, both saved under pgm/<id>/on or
        // off/icon.png. Entry 9 has an empty on path and nothing is stored for it, not even its
        // off image. Reactions are saved under reactions/<id>/icon.png.
        jsi.iconsReceived("pgm", "5", "[{\"id\":3,\"on_png\":\"icons/pgm/3/on.png\",\"off_png\":\"icons/pgm/3/off.png\"},{\"id\":9,\"on_png\":\"\",\"off_png\":\"x.png\"}]");
        jsi.iconsReceived("reactions", "2", "[{\"id\":7,\"iconPathPng\":\"icons/reactions/7.png\"}]");
        AndroidHost.run();
        assertTrue(new File(app.getFilesDir(), "pgm/3/on/icon.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "pgm/3/off/icon.png").length() > 0);
        assertFalse(new File(app.getFilesDir(), "pgm/9").exists());
        assertTrue(new File(app.getFilesDir(), "reactions/7/icon.png").length() > 0);
        // Both list versions are stored once their lists are taken.
        assertEquals("5", Settings.get().getString(Constants.SettingParams.pgmIconsVersion, ""));
        assertEquals("2", Settings.get().getString(Constants.SettingParams.reactionIconsVersion, ""));
    }

    @Test
    public void aBadOrEmptyIconListKeepsTheOldVersion() {
        // A pgm entry with no image paths and an empty reactions list leave both stored versions
        // as they were, here unset.
        jsi.iconsReceived("pgm", "6", "[{\"id\":3}]");
        jsi.iconsReceived("reactions", "6", "[]");
        AndroidHost.run();
        assertEquals("", Settings.get().getString(Constants.SettingParams.pgmIconsVersion, ""));
        assertEquals("", Settings.get().getString(Constants.SettingParams.reactionIconsVersion, ""));
    }

    @Test
    public void googleSignInResultGoesBackToTheWebApp() {
        // doGoogleLogin starts the sign-in activity for a result, and each result is handed back
        // by hand.
        jsi.doGoogleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AndroidHost.run();
        // A cancelled sign-in gives the page two empty strings.
        assertTrue(RecordingWebView.calls("loginJsi.onGoogleCheck").get(0).endsWith("onGoogleCheck('','');"));

        jsi.doGoogleLogin();
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A successful result gives the page the ID token and then the server auth code, and
        // leaves an account signed in until doLogOutGoogle.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token").putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "auth-code"));
        AndroidHost.run();
        assertTrue(RecordingWebView.calls("loginJsi.onGoogleCheck").get(1).endsWith("onGoogleCheck('id-token','auth-code');"));
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));

        jsi.doLogOutGoogle();
        AndroidHost.run();
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void theLogIsSavedAndSharedByMail() throws Exception {
        // Writing the log file needs the storage permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The arguments are the part index, the last index and the text; parts 0 to 2 end up in
        // one file as CRLF-terminated lines, and a toast shows the file's path.
        jsi.onDownloadLog(0, 2, "first");
        jsi.onDownloadLog(1, 2, "second");
        jsi.onDownloadLog(2, 2, "third");
        File log = new File(app.getExternalFilesDir(null), "logs/protegus2_log.txt");
        assertEquals("first\r\nsecond\r\nthird\r\n", new String(Files.readAllBytes(log.toPath())));
        assertTrue(toast().contains(log.getPath()));

        // The mail goes through a chooser, and its attachment is a FileProvider content URI for
        // the saved log.
        jsi.mailLogFile();
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://lt.lanlelin.protegus2.fileprovider/logs/protegus2_log.txt"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
