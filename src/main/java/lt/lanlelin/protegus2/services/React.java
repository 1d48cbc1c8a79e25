/*
 * Sends a react request for one system and area, then reports the outcome on
 * lt.lanlelin.protegus2.area.widget. After the null check, every path ends in one broadcast that
 * carries the operation step label. On success the label is sent alone. Otherwise errorExtra holds
 * the server's error, requestErrorExtra holds the HTTP code, or errorExtra holds "App error" when
 * an exception is thrown.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;

import retrofit2.Call;
import retrofit2.Response;

public class React extends IntentService {
    static final String TAG = "REACT";
    static final boolean D = false;

    public React() {
        super("React");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // Missing ids default to 0 and are sent unchanged.
        int systemId = intent.getIntExtra("systemIdExtra", 0);
        int areaId= intent.getIntExtra("targetIdExtra", 0);
        String operationStepLabel = intent.getStringExtra("operationStepExtra");

        // Both coordinates are -400.0, the same value SendCoordinates uses when none is given; it
        // lies outside the valid latitude range of -90..90 and the longitude range of -180..180.
        Call<lt.lanlelin.protegus2.serialized_objects.React> rCall =
                RequestFactory
                        .get()
                        .react(systemId, areaId, -400.0, -400.0);

        try {
            Response<lt.lanlelin.protegus2.serialized_objects.React> response = rCall.execute();

            if (response.isSuccess()) {
                lt.lanlelin.protegus2.serialized_objects.React data = response.body();

                // The success reply has only the step label, so receivers recognise success by the
                // absence of any error extra.
                if (data.isSuccess()) {
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                    resIntent.putExtra("operationStepExtra", operationStepLabel);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else {
                    DoLog("Failed react. " + data.getError());

                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                    resIntent.putExtra("errorExtra", data.getError());
                    resIntent.putExtra("operationStepExtra", operationStepLabel);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                }
            } else {

                // The HTTP status is sent as text; for example, a 403 arrives as "403".
                Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                        .putExtra("operationStepExtra", operationStepLabel)
                        .putExtra("requestErrorExtra", Integer.toString(response.code()));

                LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
            }
        } catch (Exception e) {
            // A null message is not logged, but the "App error" reply below is sent either way.
            if(e.getMessage() != null) {
                DoLog("Failed to react. " + e.getMessage());
            }

            Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
            resIntent.putExtra("errorExtra", "App error");
            resIntent.putExtra("operationStepExtra", operationStepLabel);

            LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
        }
    }

    private void DoLog(String something) {
        if(D) {
            Log.wtf(TAG, something);
        }
    }
}
