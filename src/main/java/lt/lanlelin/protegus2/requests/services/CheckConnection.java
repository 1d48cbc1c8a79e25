/*
 * Runs as a JobIntentService queued through Start. Each piece of work ends in exactly one local
 * broadcast, whether the device has no network, the backend answers with an error, or the call
 * throws. The urlToLoad extra is copied into the reply so that whoever listens knows which page to
 * load once the check is done.
 */
package lt.lanlelin.protegus2.requests.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.Utils;
import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.React;

import retrofit2.Response;

/**
 * Checks that the network is up and the backend answers, then reports on "checkConnectionResult"
 * with "success", "error" on failure, and the URL to load passed through.
 */
public class CheckConnection extends JobIntentService {

    public static void Start(Intent intent, Context ctx) {
        enqueueWork(ctx, CheckConnection.class, Constants.JobServiceIds.CHECK_CONNECTION, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Intent result = new Intent(Constants.Broadcasts.result_CONNECTION)
                .putExtra(Constants.Extras.urlToLoad, intent.getStringExtra(Constants.Extras.urlToLoad));

        // With no network the backend is not called, and the reply says "No network".
        if (!Utils.isConnectedToNetwork()) {
            result.putExtra("success", false).putExtra("error", "No network");
        } else {
            try {
                Response<React> response = RequestFactory.get().checkConnection().execute();
                // isSuccess means a 2xx status; any other status is reported, for example "HTTP
                // 503".
                result.putExtra("success", response.isSuccess());
                if (!response.isSuccess()) {
                    result.putExtra("error", "HTTP " + response.code());
                }
            } catch (Exception e) {
                // getMessage() can be null, and String.valueOf then gives "null", so "error" is
                // always a string.
                result.putExtra("success", false).putExtra("error", String.valueOf(e.getMessage()));
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
