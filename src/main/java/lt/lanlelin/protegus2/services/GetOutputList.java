/*
 * Fetches the output list and broadcasts it on lt.lanlelin.protegus2.pgmListResult. The outputs
 * travel under "list" on success; when the server reports failure, only the logged-in flag is
 * sent. The incoming intent's contents are not used, and a non-2xx response or an exception
 * produces no broadcast.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.OutputList;

import retrofit2.Call;
import retrofit2.Response;

public class GetOutputList extends IntentService {
    static final String TAG = "GET_OUTPUT_LIST";
    static final boolean D = false;
    public GetOutputList() {
        super("GetOutputList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only this null check reads the intent; none of its extras are used.
        if(intent == null) {
            return;
        }

        DoLog("Begin");

        Response<OutputList> response;

        Call<OutputList> oCall = RequestFactory.get().getOutputList();

        try {
            response  = oCall.execute();

            if(response.isSuccess()) {
                DoLog("Switches received.");

                OutputList data = response.body();

                // A 2xx body may still carry a server-level failure, which is reported through the
                // logged-in flag instead of a list.
                if(data.isSuccess()) {
                    DoLog("Is a success");
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.pgmListResult")
                            .putExtra("list", data.getOutputs());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else {
                    DoLog("Is a failure");
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.pgmListResult")
                            .putExtra("error_not_logged_inExtra", data.getLoggedIn());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                }
            }
        } catch (Exception e) {
            // Exceptions end the job without a reply, so callers must not wait for one.
            e.getMessage();
        }
    }


    private void DoLog(String something) {
        if(D) {
            Log.wtf(TAG, something);
        }
    }
}
