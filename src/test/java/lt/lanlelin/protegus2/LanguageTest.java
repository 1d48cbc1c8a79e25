/*
 * Tests of the language chooser on first launch and of later language changes. firstLaunch starts
 * the main activity fresh, bridge fetches its jsi interface, and language finds a chooser row by
 * the name it shows. Picking a language downloads its texts from Portal. Once the web app calls
 * loaded(), the texts go to languageJsi.applyLanguage and the chooser is hidden, and
 * Settings.getTranslation then returns the stored native texts. With setting_FIRST_LAUNCH set to
 * false the chooser starts hidden and is shown only when the web app asks.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import portal.Portal;

/** Jobs 3 and 4: the first-launch language choice and a language change from the web app. */
public class LanguageTest extends AppTestBase {

    /**
     * The helpers below read this field, not the same-named field that AppTestBase provides.
     */
    private FullscreenActivity activity;

    private FullscreenActivity.AngularCallbackHandler firstLaunch() {
        activity = launch(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        return bridge();
    }

    private FullscreenActivity.AngularCallbackHandler bridge() {
        // The web app's bridge is the object the activity registered on its WebView under the name
        // "jsi".
        return (FullscreenActivity.AngularCallbackHandler) shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("jsi");
    }

    /**
     * Returns the first chooser row whose text equals the name, or null when no row shows it.
     */
    private View language(String name) {
        ViewGroup list = activity.findViewById(R.id.language_list_container);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.lang_text)).getText().toString().equals(name))
                return list.getChildAt(i);
        return null;
    }

    @Test
    public void theChosenLanguageIsDownloadedAndHandedToTheWebApp() {
        FullscreenActivity.AngularCallbackHandler jsi = firstLaunch();
        View chooser = activity.findViewById(R.id.lang_container);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        List<String> names = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.language_list_container);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.lang_text)).getText().toString());
        // The built-in languages, then the portal's list.
        assertTrue(names.toString(), names.contains("Latviešu") && names.contains("Lietuvių") && names.contains("English"));

        // The order matters: the pick starts the download, run drains it, and only then does
        // loaded() allow the texts to reach the web app. The chooser must then turn invisible, and
        // the stored Cancel text must be the Lithuanian one.
        language("Lietuvių").performClick();
        AndroidHost.run();
        jsi.loaded();
        assertTrue(AndroidHost.runUntil(() -> chooser.getVisibility() == View.INVISIBLE));
        String apply = RecordingWebView.calls("languageJsi.applyLanguage").get(0);
        assertTrue(apply, apply.contains("Atšaukti") && apply.endsWith("'2','lt');"));
        assertEquals(1, RecordingWebView.calls("languageJsi.finishApplyingLanguage").size());
        assertEquals("Atšaukti", Settings.getTranslation(Constants.Translations.CANCEL));
    }

    @Test
    public void aQuickChoiceIsHandedItsOwnTexts() {
        // Built directly with setup() rather than through firstLaunch. The pick comes before any
        // drain, and the texts handed over must still be Lithuanian, with 'lt' as the last
        // argument.
        activity = Robolectric.buildActivity(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Tapped while the device language's (English) texts are still downloading.
        language("Lietuvių").performClick();
        AndroidHost.run();
        bridge().loaded();
        assertTrue(AndroidHost.runUntil(() -> !RecordingWebView.calls("languageJsi.applyLanguage").isEmpty()));
        String apply = RecordingWebView.calls("languageJsi.applyLanguage").get(0);
        assertTrue(apply, apply.contains("Atšaukti") && apply.endsWith("'lt');"));
    }

    @Test
    public void offlineTheFirstLaunchShowsBuiltInEnglish() {
        // Offline, the chooser falls back to built-in English. The activity has already started
        // NoConnectionActivity for a result, and that activity is launched here from the recorded
        // intent.
        Portal.stop();
        firstLaunch();
        assertEquals("Choose your language", ((TextView) activity.findViewById(R.id.language_list_text)).getText().toString());
        NoConnectionActivity screen = launch(NoConnectionActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).get();
        assertEquals("No connection", screen.getTitle().toString());
        assertEquals("Check your internet connection and try again.", ((TextView) screen.findViewById(R.id.checkConnectionLab)).getText().toString());
    }

    @Test
    public void aLanguageWithoutTranslationsIsNotApplied() {
        FullscreenActivity.AngularCallbackHandler jsi = firstLaunch();
        // After the pick and loaded() the chooser stays visible and applyLanguage is never called.
        language("Latviešu").performClick();
        AndroidHost.run();
        jsi.loaded();
        AndroidHost.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lang_container).getVisibility());
        assertTrue(RecordingWebView.calls("languageJsi.applyLanguage").isEmpty());
        // Latviešu has no texts on the portal: the built-in English ones serve.
        assertEquals("Cancel", Settings.getTranslation(Constants.Translations.CANCEL));
    }

    @Test
    public void theWebAppShowsTheChooserAgain() {
        // setting_FIRST_LAUNCH set to false keeps the chooser hidden at launch, so it shows only
        // through showLanguageSelection. Both the list and each pick work again on a second
        // opening; the second apply carries 3 and 'en' where the first carried 2 and 'lt'.
        Settings.set(Constants.setting_FIRST_LAUNCH, false);
        FullscreenActivity.AngularCallbackHandler jsi = firstLaunch();
        View chooser = activity.findViewById(R.id.lang_container);
        jsi.loaded();
        jsi.showLanguageSelection();
        AndroidHost.run();
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertTrue(language("English") != null && language("Lietuvių") != null);
        language("Lietuvių").performClick();
        assertTrue(AndroidHost.runUntil(() -> chooser.getVisibility() == View.INVISIBLE));
        String apply = RecordingWebView.calls("languageJsi.applyLanguage").get(0);
        assertTrue(apply, apply.contains("Atšaukti") && apply.endsWith("'2','lt');"));

        jsi.showLanguageSelection();
        AndroidHost.run();
        assertEquals(View.VISIBLE, chooser.getVisibility());
        language("English").performClick();
        assertTrue(AndroidHost.runUntil(() -> chooser.getVisibility() == View.INVISIBLE));
        apply = RecordingWebView.calls("languageJsi.applyLanguage").get(1);
        assertTrue(apply, apply.contains("Cancel") && apply.endsWith("'3','en');"));
    }

    @Test
    public void aLanguageChangeRefreshesTheNativeTexts() {
        // languageUpdated reloads the native texts for the given code. A key with no translation
        // comes back unchanged as the key itself.
        Settings.set(Constants.setting_FIRST_LAUNCH, false);
        FullscreenActivity.AngularCallbackHandler jsi = firstLaunch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lang_container).getVisibility());
        jsi.languageUpdated("en");
        AndroidHost.run();
        assertEquals("Cancel", Settings.getTranslation(Constants.Translations.CANCEL));
        jsi.languageUpdated("lt");
        AndroidHost.run();
        assertEquals("Atšaukti", Settings.getTranslation(Constants.Translations.CANCEL));
        assertEquals("no.such.key", Settings.getTranslation("no.such.key"));
    }
}
