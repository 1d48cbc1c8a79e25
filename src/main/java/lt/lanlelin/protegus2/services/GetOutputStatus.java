/*
 * Reads the current state of one output for a widget and broadcasts it on
 * lt.lanlelin.protegus2.output.widget with subAction "pgmSwitch". The blocking request is kept
 * apart from response handling. An exception during the request becomes a connectionErrorExtra
 * reply. Response handling then produces a state reply, a server-error reply or an HTTP-code
 * reply. Every broadcast carries the widget id so the receiver can route it.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.GetOutputStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class GetOutputStatus extends IntentService {
    static final String TAG = "GET_PGM_STATUS";
    static final boolean D = false;


    public GetOutputStatus() {
        super("GetOutputStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        int androidWidgetId = intent.getIntExtra("androidWidgetidExtra", 0);
        // A missing target id defaults to 0; it is turned into text for the request, so 0 is sent
        // as "0".
        int pgmId = intent.getIntExtra("targetIdExtra", 0);

        DoLog("Getting current status of pgm " + pgmId);

        Response<GetOutputStatusResult> response = null;

        Call<GetOutputStatusResult> oCall = RequestFactory.get().getPgmStatus(String.valueOf(pgmId));

        try {
            response = oCall.execute();
        } catch (Exception e) {
            e.getMessage();

            // When execute throws, this connection-error reply is sent and response stays null,
            // which ends the job at the check below.
            Intent resIntent = new Intent("lt.lanlelin.protegus2.output.widget")
                    .putExtra("subAction", "pgmSwitch")
                    .putExtra("androidWidgetidExtra", androidWidgetId)
                    .putExtra("connectionErrorExtra", true);

            LocalBroadcastManager.getInstance(GetOutputStatus.this).sendBroadcast(resIntent);
        }

        // Null is reached only through the catch above, so no second reply follows the connection
        // error.
        if(response == null) {
            return;
        }

        try {
            if (response.isSuccess()) {
                DoLog("Pgm status received, updating icon.");

                GetOutputStatusResult data = response.body();

                if (data.isSuccess()) {

                    boolean pgmIsOn = data.isOn();
                    boolean pgmIsEnabled = data.isEnabled();
                    data.getName();
                    String iconId = data.getIcon();
                    Integer systemId = data.getSystem_id();

                    // The state reply echoes the requested pgmId rather than an id from the
                    // response, together with the on and enabled flags, the icon id the widget
                    // draws and the system id.
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.output.widget")
                            .putExtra("subAction", "pgmSwitch")
                            .putExtra("widgetIconIdExtra", iconId)
                            .putExtra("pgmStateExtra", pgmIsOn)
                            .putExtra("enabled", pgmIsEnabled)
                            .putExtra("targetIdExtra", pgmId)
                            .putExtra("systemIdExtra", systemId)
                            .putExtra("androidWidgetidExtra", androidWidgetId);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else {
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.output.widget")
                            .putExtra("subAction", "pgmSwitch")
                            .putExtra("androidWidgetidExtra", androidWidgetId)
                            .putExtra("errorExtra", data.getError());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                }
            } else {
                // The HTTP status is sent as text; for example, a 404 becomes requestErrorExtra
                // "404".
                Intent resIntent = new Intent("lt.lanlelin.protegus2.output.widget")
                        .putExtra("subAction", "pgmSwitch")
                        .putExtra("androidWidgetidExtra", androidWidgetId)
                        .putExtra("requestErrorExtra", Integer.toString(response.code()));

                LocalBroadcastManager.getInstance(GetOutputStatus.this).sendBroadcast(resIntent);
            }


        } catch (Exception e) {
            // An exception while reading the body ends the job with no broadcast.
            e.getMessage();
        }
    }

    private void DoLog(String something) {
        if(D) {
            Log.wtf(TAG, something);
        }
    }
}
