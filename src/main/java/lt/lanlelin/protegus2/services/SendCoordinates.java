/*
 * WorkManager worker that sends a location to the server through the sendCoords request, together
 * with a type, a system id and an area id. Input comes from the worker's Data: absent coordinates
 * default to -400 and absent ids to 0. The worker returns failure only when the request itself
 * throws. Any response counts as success, whether accepted, rejected by the server or answered
 * with a non-2xx code.
 */
package lt.lanlelin.protegus2.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lt.lanlelin.protegus2.requests.RequestFactory;

import retrofit2.Call;
import retrofit2.Response;

public class SendCoordinates extends Worker {
    static final String TAG = "SEND_COORDS";
    static final boolean D = false;

    public SendCoordinates(Context col, WorkerParameters params) {
        super(col, params);
    }

    @Override
    public @NonNull
    Result doWork() {
        Data inputData = getInputData();

        int type = inputData.getInt("type", 0);
        // -400 lies outside every valid latitude and longitude, and is the same value React sends
        // for its coordinates.
        double lastLocationLat = inputData.getDouble("lastLocationLatitude", -400);
        double lastLocationLon = inputData.getDouble("lastLocationLongitude", -400);
        int systemId = inputData.getInt("systemId", 0);
        // Unlike the other keys, the area id key is "areaIdExtra"; callers building the Data must
        // use exactly this name.
        int areaId = inputData.getInt("areaIdExtra", 0);

        Call<lt.lanlelin.protegus2.serialized_objects.React> rCall =
                RequestFactory
                        .get()
                        .sendCoords(lastLocationLat, lastLocationLon, type, systemId, areaId);

        Response<lt.lanlelin.protegus2.serialized_objects.React> response = null;

        try {
            response = rCall.execute();
        } catch (Exception e) {
            DoLog(e.getMessage());
        }

        // Null here means execute threw, so only a thrown request reports failure to WorkManager.
        if(response == null) {
            return Result.failure();
        }

        try {
            if (response.isSuccess()) {
                lt.lanlelin.protegus2.serialized_objects.React data = response.body();

                if (data.isSuccess()) {
                    DoLog("success");
                } else {
                    DoLog("Failed to send coords. " + data.getError());
                }
            } else {
                DoLog("Request failed");
            }
        } catch (Exception e) {
            // Errors while reading the body are only logged, and the work still ends in success.
            DoLog(e.getMessage());
        }

        return Result.success();
    }

    private void DoLog(String something) {
        if(D) {
            Log.wtf(TAG, something);
        }
    }
}
