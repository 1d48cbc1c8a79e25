/*
 * Asks the server to change one area's status, using the status from widgetIconIdExtra and an
 * optional PIN, and reports on lt.lanlelin.protegus2.area.widget. The blocking request is kept
 * apart from response handling. If the request throws, a connection-error reply is sent and the
 * job stops. A 2xx body gives a success reply, a failed-zones reply, or an error reply with the
 * bad-PIN flag. A non-2xx code gives a request-error reply.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.AreaStatusChange;

import retrofit2.Call;
import retrofit2.Response;

public class SetAreaStatus extends IntentService {
    static final String TAG = "SET_AREA_STATUS";
    static final boolean D = false;

    public SetAreaStatus() {
        super("IntentServiceSetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String iconId = intent.getStringExtra("widgetIconIdExtra");
        Integer androidWidgetId = intent.getIntExtra("androidWidgetidExtra", 0);
        int areaId = intent.getIntExtra("targetIdExtra", 0);
        // The PIN is null when the extra is absent and is passed to the request as is.
        String areaPin = intent.getStringExtra("areaPinExtra");
        String operationStepLabel = intent.getStringExtra("operationStepExtra");

        // iconId is the target status string, carried in the same widgetIconIdExtra key that
        // GetAreaStatus fills with the current status.
        Call<AreaStatusChange> call = RequestFactory.get().setAreaStatus(areaId, areaPin, iconId);

        Response<AreaStatusChange> response = null;

        try {
            response = call.execute();
        } catch (Exception e) {
            if(e.getMessage() != null) {
                DoLog(e.getMessage());
            }

            Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                    .putExtra("androidWidgetidExtra", androidWidgetId)
                    .putExtra("operationStepExtra", operationStepLabel)
                    .putExtra("connectionErrorExtra", true);

            // response stays null after this reply, so the check below ends the job.
            LocalBroadcastManager.getInstance(SetAreaStatus.this).sendBroadcast(resIntent);
        }

        if(response == null) {
            return;
        }

        try {
            if (response.isSuccess()) {
                AreaStatusChange data = response.body();

                if (data.isSuccess()) {
                    DoLog("success");

                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                    resIntent.putExtra("operationStepExtra", operationStepLabel);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else if(data.getHasFailedZones()) {
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                            .putExtra("operationStepExtra", operationStepLabel)
                            .putExtra("area_failed_zones", new Gson().toJson(data.getFailedZones()));

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else {
                    DoLog("Failed to change Area status. " + data.getError());

                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                    resIntent.putExtra("errorExtra", data.getError());
                    resIntent.putExtra("operationStepExtra", operationStepLabel);
                    // The server's bad-PIN flag travels next to its error text, so receivers can
                    // tell a wrong PIN from other errors.
                    resIntent.putExtra("pinErrorExtra", data.getBadPin());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                }
            } else {
                // Only this reply and the connection-error reply carry the widget id; the
                // body-based replies carry only the step label and their specific extras.
                Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                        .putExtra("androidWidgetidExtra", androidWidgetId)
                        .putExtra("operationStepExtra", operationStepLabel)
                        .putExtra("requestErrorExtra", Integer.toString(response.code()));

                LocalBroadcastManager.getInstance(SetAreaStatus.this).sendBroadcast(resIntent);
                DoLog("Request failed");
            }

        } catch (Exception e) {
            // An exception while reading the body ends the job without a broadcast.
            if(e.getMessage() != null) {
                DoLog(e.getMessage());
            }
        }
    }

    private void DoLog(String something) {
        if(D) {
            Log.wtf(TAG, something);
        }
    }

}
