/*
 * Checks which page FullscreenActivity loads at start and how the no-connection screen behaves.
 * startAt launches the activity with a given intent and reads the page URL that RecordingWebView
 * recorded, which the tests compare with the portal base URL plus a path. The no-connection tests
 * stop the portal, exercise the screen's retry, mail and back buttons, and hand its result back to
 * FullscreenActivity so that the page the start intent asked for loads once the portal answers
 * again.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import portal.Portal;

/** Jobs 1 and 2: the start and the no-connection screen. */
public class StartTest extends AppTestBase {

    /**
     * The page is read through RecordingWebView, so javascript: calls made after the load don't
     * hide the loaded URL.
     */
    private String startAt(Intent intent) {
        FullscreenActivity activity = launch(FullscreenActivity.class, intent).get();
        return RecordingWebView.page(activity.findViewById(R.id.web_view));
    }

    @Test
    public void startChecksTheConnectionAndLoadsThePortal() {
        // A plain launcher start loads the portal root.
        assertEquals("https://web.alarm-portal.example", startAt(new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void aNotificationOrWidgetPathOpensThatPage() {
        // A path extra is appended to the portal base URL.
        assertEquals("https://web.alarm-portal.example/area/view/1", startAt(new Intent("open").putExtra(Constants.PATH_KEY, "/area/view/1")));
    }

    @Test
    public void linksAreKeptOnThePortal() {
        // A link's host is replaced by the portal host and only its path is kept.
        assertEquals("https://web.alarm-portal.example/events/5",
                startAt(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/events/5"))));
    }

    @Test
    public void aLinkThatIsNoPageOpensThePortalHome() {
        // A javascript: link has no page to keep, so the portal root loads instead.
        assertEquals("https://web.alarm-portal.example", startAt(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript:alert(1)"))));
    }

    @Test
    public void withoutTheBackendTheNoConnectionScreenShowsAndARetryLaterLoadsThePage() throws Exception {
        // With the portal down, the WebView stays on about:blank and NoConnectionActivity is
        // started for a result; the /events path must survive until the retry succeeds.
        Portal.stop();
        FullscreenActivity activity = launch(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN).putExtra(Constants.PATH_KEY, "/events")).get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("about:blank", RecordingWebView.page(webView));

        Intent noConnection = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NoConnectionActivity.class.getName(), noConnection.getComponent().getClassName());
        NoConnectionActivity screen = launch(NoConnectionActivity.class, noConnection).get();

        // Still no backend: the retry button comes back.
        screen.findViewById(R.id.retryBtn).performClick();
        // The check's outcome arrives after the click, so AndroidHost.run is needed before the
        // button is inspected.
        AndroidHost.run();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.retryBtn).getVisibility());
        assertTrue(!screen.isFinishing());

        // Once the portal is back, a retry must finish the screen with RESULT_OK.
        Portal.start();
        screen.findViewById(R.id.retryBtn).performClick();
        AndroidHost.run();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Results are not passed between activities here, so the screen's result is handed to
        // FullscreenActivity by hand; it then loads the path from the original start intent.
        shadowOf(activity).receiveResult(noConnection, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AndroidHost.run();
        assertEquals("https://web.alarm-portal.example/events", RecordingWebView.page(webView));
    }

    @Test
    public void aClosedNoConnectionScreenIgnoresALateCheck() {
        Portal.stop();
        ActivityController<NoConnectionActivity> controller = launch(NoConnectionActivity.class, new Intent(app, NoConnectionActivity.class));
        // The check started by this retry ends only after the screen is destroyed, and its late
        // result must leave the retry button hidden.
        controller.get().findViewById(R.id.retryBtn).performClick();
        controller.pause().stop().destroy();
        AndroidHost.run();
        assertEquals(android.view.View.GONE, controller.get().findViewById(R.id.retryBtn).getVisibility());
    }

    @Test
    public void theSupportMailCarriesTheError() {
        // The error extra and the URL to load feed the support mail, which arrives wrapped in a
        // chooser intent and is read from EXTRA_INTENT.
        Intent intent = new Intent(app, NoConnectionActivity.class).putExtra("error", "Failed to connect").putExtra(Constants.Extras.urlToLoad, "https://web.alarm-portal.example");
        NoConnectionActivity screen = launch(NoConnectionActivity.class, intent).get();
        screen.findViewById(R.id.contact_email).performClick();
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Failed to connect"));
    }

    @Test
    public void backTwiceQuicklyQuitsAndOnceOnlyWarns() {
        // English is set so the toast text can be compared.
        useLanguage("en");
        NoConnectionActivity screen = launch(NoConnectionActivity.class, new Intent(app, NoConnectionActivity.class)).get();
        screen.onBackPressed();
        assertEquals("Press back again to close the app", toast());
        assertTrue(!screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void backAfterTheTimeoutOnlyWarnsAgain() throws InterruptedException {
        NoConnectionActivity screen = launch(NoConnectionActivity.class, new Intent(app, NoConnectionActivity.class)).get();
        // The second press comes after 2.1 seconds, past the double-press window, so it only warns
        // again.
        screen.onBackPressed();
        // The screen times the presses by the wall clock.
        Thread.sleep(2100);
        screen.onBackPressed();
        assertTrue(!screen.isFinishing());
    }
}
