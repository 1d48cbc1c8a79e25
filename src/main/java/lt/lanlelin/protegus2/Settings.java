package lt.lanlelin.protegus2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Scanner;

/**
 * The app's own settings, kept in the same preferences file that Utils.getID uses. Translations
 * for native screens are stored per language by the translation services under
 * "translations-" + language code.
 */
public class Settings {

    public static SharedPreferences get() {
        return AppContext.get().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void set(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static String frontendUrl() {
        return Constants.frontend_SCHEME + Constants.frontend_HOST + Constants.frontend_PORT + Constants.frontend_PREFIX;
    }

    private static JSONObject builtInTranslations;

    /**
     * The text stored for the currently selected language; else the app's built-in English text
     * (res/raw/translations_en.json); else the key itself.
     */
    public static String getTranslation(String key) {
        String language = get().getString(Constants.SettingParams.currentLanguage, "");
        try {
            JSONObject downloaded = new JSONObject(get().getString("translations-" + language, "{}"));
            if (downloaded.has(key)) {
                return downloaded.getString(key);
            }
            if (builtInTranslations == null) {
                try (Scanner in = new Scanner(AppContext.get().getResources().openRawResource(R.raw.translations_en), "UTF-8")) {
                    builtInTranslations = new JSONObject(in.useDelimiter("\\A").next());
                }
            }
            return builtInTranslations.optString(key, key);
        } catch (Exception e) {
            return key;
        }
    }
}
