package lt.lanlelin.protegus2.requests.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.requests.RequestFactory;

import retrofit2.Response;

/**
 * Downloads the translations of the language in extra "data", stores them for
 * Settings.getTranslation and reports on "translationResult" with "lang", "version" and "data"
 * (the flat key-to-text JSON, or "fail").
 */
public class GetTranslations extends JobIntentService {

    public static void Start(Intent intent, Context ctx) {
        enqueueWork(ctx, GetTranslations.class, Constants.JobServiceIds.TRANSLATIONS, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String lang = intent.getStringExtra("data");
        Intent resIntent = new Intent(Constants.Broadcasts.result_TRANSLATION)
                .putExtra("lang", lang)
                .putExtra("data", "fail");

        JsonObject result = download(lang);
        if (result != null) {
            resIntent.putExtra("version", result.get("version").getAsString())
                    .putExtra("data", result.get("translations").toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
    }

    /**
     * Fetches and stores one language's translations. Returns the reply, or null on any failure.
     */
    static JsonObject download(String lang) {
        if (lang == null) {
            return null;
        }
        try {
            Response<JsonObject> response = RequestFactory.get().getTranslations(lang).execute();
            if (!response.isSuccess() || !response.body().get("success").getAsBoolean()) {
                return null;
            }
            Settings.set("translations-" + lang, response.body().get("translations").toString());
            return response.body();
        } catch (Exception e) {
            Log.d("GetTranslations", String.valueOf(e.getMessage()));
            return null;
        }
    }
}
