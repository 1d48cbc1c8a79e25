/*
 * Queries the status of one area and broadcasts it on lt.lanlelin.protegus2.area.widget so a
 * widget can redraw. The work runs in two phases. First comes a blocking execute; if it throws, a
 * connection-error reply is sent. Then the response is read, and it yields one of three replies:
 * the full status, a server-reported error, or an HTTP error code. The widget id and operation
 * step label from the incoming intent are echoed in most replies, so the receiver can match each
 * reply to the widget and step that asked for it.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.AreaStatus;

import retrofit2.Call;
import retrofit2.Response;

public class GetAreaStatus extends IntentService {
    static final String TAG = "GET_AREA_STATUS";
    /**
     * Compile-time switch for DoLog; while it is false, no message reaches the log.
     */
    static final boolean D = false;

    public GetAreaStatus() {
        super("IntentServiceGetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // Missing extras default to 0 for both ids and null for the step label; an area id of 0 is
        // still sent to the server.
        int androidWidgetId = intent.getIntExtra("androidWidgetidExtra", 0);
        String operationStepLabel = intent.getStringExtra("operationStepExtra");
        int areaId = intent.getIntExtra("targetIdExtra", 0);

        Response<AreaStatus> response = null;


        Call<AreaStatus> aCall = RequestFactory.get().getAreaStatus(areaId);

        try {
            response = aCall.execute();
        } catch (Exception e) {
            e.getMessage();

            // When execute throws (for example with no network), connectionErrorExtra=true is sent
            // and response stays null, so the check below ends the job after this single reply.
            Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                    .putExtra("androidWidgetidExtra", androidWidgetId)
                    .putExtra("operationStepExtra", operationStepLabel)
                    .putExtra("targetIdExtra", areaId)
                    .putExtra("connectionErrorExtra", true);

            LocalBroadcastManager.getInstance(GetAreaStatus.this).sendBroadcast(resIntent);
        }


        // Null is reached only through the catch above; returning here prevents a second
        // broadcast.
        if(response == null) {
            return;
        }

        try {
            if (response.isSuccess()) {
                DoLog("Area status received, updating icon.");

                AreaStatus data = response.body();

                // A 2xx body can still report failure; data.isSuccess separates a server-level
                // success from a server-level error.
                if (data.isSuccess()) {
                    Integer systemId = data.getSystem_id();
                    int areaIdAlarmed = data.getArea_id();
                    String status = data.getStatus();

                    // targetIdExtra here holds the area id returned by the server, not the
                    // requested one, and the status string travels as widgetIconIdExtra. The two
                    // integer flags become booleans by comparison with 1, so any other value, such
                    // as 0 or 2, reads as false.
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                            .putExtra("targetIdExtra", areaIdAlarmed)
                            .putExtra("systemIdExtra", systemId)
                            .putExtra("androidWidgetidExtra", androidWidgetId)
                            .putExtra("widgetIconIdExtra", status)
                            .putExtra("widgetTypeExtra", "areaWidgetType")
                            .putExtra("askForPinExtra", data.isAsk_for_pin())
                            .putExtra("noStaySleepExtra", data.isNo_stay_sleep())
                            .putExtra("operationStepExtra", operationStepLabel)
                            .putExtra("areaIdAlarmedExtra", data.isAlarmed())
                            .putExtra("canReactExtra", data.isReact())
                            .putExtra("usePasswordExtra", data.isUsePassword())
                            .putExtra("areaIsBoundToPgmExtra", data.isAreaBoundToPgm() == 1)
                            .putExtra("pgmIsEnabledExtra", data.isPgmEnabled() == 1)
                            .putExtra("useAwayExtra", data.isUseAway())
                    ;

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else {
                    DoLog("Failed to get area status. " + data.getError());

                    Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                    resIntent.putExtra("androidWidgetidExtra", androidWidgetId);
                    resIntent.putExtra("targetIdExtra", areaId);
                    resIntent.putExtra("errorExtra", data.getError());
                    resIntent.putExtra("operationStepExtra", operationStepLabel);
                    // The server's logged-in flag is forwarded next to its error text, so
                    // receivers can tell the two cases apart.
                    resIntent.putExtra("error_not_logged_inExtra", data.getLoggedIn());

                    LocalBroadcastManager.getInstance(GetAreaStatus.this).sendBroadcast(resIntent);
                }
            } else {
                // The HTTP status goes out as text; for example, a 500 response arrives as
                // requestErrorExtra "500".
                Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget")
                        .putExtra("androidWidgetidExtra", androidWidgetId)
                        .putExtra("targetIdExtra", areaId)
                        .putExtra("operationStepExtra", operationStepLabel)
                        .putExtra("requestErrorExtra", Integer.toString(response.code()));

                LocalBroadcastManager.getInstance(GetAreaStatus.this).sendBroadcast(resIntent);
            }


        } catch (Exception e) {
            DoLog(e.getMessage());

            // This reply carries only a fixed "App error" text and the step label, with no widget
            // or area id.
            Intent resIntent = new Intent("lt.lanlelin.protegus2.area.widget");
            resIntent.putExtra("errorExtra", "App error");
            resIntent.putExtra("operationStepExtra", operationStepLabel);
            LocalBroadcastManager.getInstance(GetAreaStatus.this).sendBroadcast(resIntent);
        }
    }

    private void DoLog(String something) {
        // Log.wtf is called only while D is true.
        if(D) {
            Log.wtf(TAG, something);
        }
    }
}
