/*
 * Runs as a JobIntentService queued through Start. The whole reply has to pass both the HTTP check
 * and the body's own success flag; otherwise, or when the call throws, the error is only logged
 * and listeners get no reply.
 */
package lt.lanlelin.protegus2.requests.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.LanguageList;

import retrofit2.Response;

/**
 * Fetches the portal's languages and reports them on "getLanguagesResult" as "langList", a map of
 * language code to name. Nothing is broadcast when the list can't be had.
 */
public class GetLanguages extends JobIntentService {

    public static void Start(Intent intent, Context ctx) {
        enqueueWork(ctx, GetLanguages.class, Constants.JobServiceIds.GET_LANGUAGES, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            Response<LanguageList> response = RequestFactory.get().getLanguages().execute();
            // Both the 2xx status and the flag in the body are required.
            if (response.isSuccess() && response.body().isSuccess()) {
                // The anonymous TypeToken subclass carries the generic map type to Gson. HashMap
                // is Serializable, so it fits in the extra; for example, a list of
                // {"en":"English"} becomes the map en → English.
                HashMap<String, String> languages = new Gson().fromJson(response.body().getLanguageList(), new TypeToken<HashMap<String, String>>() {}.getType());
                Intent resIntent = new Intent(Constants.Broadcasts.result_GET_LANGUAGES)
                        .putExtra("langList", languages);
                LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
            }
        } catch (Exception e) {
            Log.d("GetLanguages", String.valueOf(e.getMessage()));
        }
    }
}
