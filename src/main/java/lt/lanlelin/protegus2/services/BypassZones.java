/*
 * Runs one zone-bypass request on the IntentService worker thread and reports the outcome as a
 * local broadcast on the area widget action. The request takes the system id, area id, PIN and
 * zone list from the intent extras. Every broadcast echoes the caller's operationStepExtra and
 * adds at most one error extra: connectionErrorExtra, errorExtra or requestErrorExtra.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.ZoneBypass;

import retrofit2.Call;
import retrofit2.Response;

public class BypassZones extends IntentService {
    static final String TAG = "BYPASS_ZONES";
    /**
     * Debug switch: DoLog writes to logcat only when this is true.
     */
    static final boolean D = false;

    public BypassZones() {
        super("IntentServiceBypassZones");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            Intent broadcastIntent;

            // Missing ids default to 0; a missing PIN, step or zone list arrives as null and is
            // passed on as is.
            int systemId = intent.getIntExtra("systemIdExtra", 0);
            int areaId = intent.getIntExtra("targetIdExtra", 0);
            String pin = intent.getStringExtra("areaPinExtra");
            String operationStep = intent.getStringExtra("operationStepExtra");
            ArrayList<String> zones = intent.getStringArrayListExtra("zones_to_bypass");

            // execute() blocks, and onHandleIntent already runs off the main thread.
            Call<ZoneBypass> call = RequestFactory.get().bypassZones(systemId, areaId, pin, zones);

            Response<ZoneBypass> result = null;
            try {
                result = call.execute();
            } catch (Exception e) {
                DoLog(e.getMessage());

                // A network or I/O failure broadcasts connectionErrorExtra and leaves result null,
                // so the method returns right after.
                broadcastIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                        .putExtra("operationStepExtra", operationStep)
                        .putExtra("connectionErrorExtra", true);

                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }

            if (result == null) {
                return;
            }

            try {
                // On HTTP success the broadcast carries errorExtra only when the API body reports
                // failure; a null body throws into the catch below, and then nothing is broadcast.
                if (result.isSuccess()) {
                    ZoneBypass apiSpeak = result.body();

                    broadcastIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                            .putExtra("operationStepExtra", operationStep);

                    if (!apiSpeak.isSuccess()) {
                        broadcastIntent.putExtra("errorExtra", apiSpeak.getError());
                    }

                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    return;
                }

                // When the response is not successful, the status code goes out as a string in
                // requestErrorExtra, e.g. "500".
                broadcastIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                        .putExtra("operationStepExtra", operationStep)
                        .putExtra("requestErrorExtra", Integer.toString(result.code()));

                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                DoLog("Request failed");
            } catch (Exception e) {
                DoLog(e.getMessage());
            }
        }
    }

    private void DoLog(String msg) {
        if (D)
            Log.d(TAG, msg);
    }
}
