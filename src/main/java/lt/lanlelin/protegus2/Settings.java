package lt.lanlelin.protegus2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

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

    /**
     * The text stored for the currently selected language, or the key itself when there is none.
     */
    public static String getTranslation(String key) {
        String language = get().getString(Constants.SettingParams.currentLanguage, "");
        try {
            return new JSONObject(get().getString("translations-" + language, "{}")).optString(key, key);
        } catch (Exception e) {
            return key;
        }
    }
}
