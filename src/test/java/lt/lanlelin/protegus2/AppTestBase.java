package lt.lanlelin.protegus2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Each test starts with the portal stand-in in the state of its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String TOKEN = "token-of-jonas";
    Application app;
    FullscreenActivity activity;
    FullscreenActivity.AngularCallbackHandler jsi;

    @Before
    public void startHost() throws Exception {
        AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopHost() throws Exception {
        AndroidHost.stop();
    }

    /** The app past its first launch, and the bridge the web app calls. */
    void startApp() {
        Settings.set(Constants.setting_FIRST_LAUNCH, false);
        activity = launch(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        jsi = (FullscreenActivity.AngularCallbackHandler) shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("jsi");
    }

    /** The device's position, as its location provider reports it. */
    void simulateLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.6872);
        here.setLongitude(25.2797);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** What the web app does after a login: hands the app the user's token. */
    static void logIn() {
        Settings.set(Constants.setting_TOKEN, TOKEN);
    }

    /** The web app's language choice, with its translations downloaded. */
    static void useLanguage(String code) {
        Settings.set(Constants.SettingParams.currentLanguage, code);
        AndroidHost.runService(new Intent(RuntimeEnvironment.getApplication(), lt.lanlelin.protegus2.requests.services.UpdateTranslations.class));
    }

    /**
     * Robolectric hands a broadcast for one widget provider to every provider that listens for the
     * same action; Android hands it to the one it names. Only the provider under test keeps
     * listening.
     */
    void widgetProviderUnderTest(Class<?> provider) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof AppWidgetProvider && !provider.isInstance(receiver))
                app.unregisterReceiver(receiver);
        }
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        AndroidHost.run();
        return controller;
    }

    /** The next activity the app started, or null. */
    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The text of the last toast, the app's own toast layout included. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        if (toast.getView() != null)
            return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }
}
