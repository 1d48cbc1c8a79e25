/*
 * Fetches the area list in the background and reports it as a local broadcast with action
 * lt.lanlelin.protegus2.areaListResult. If the server reports success, the areas travel under
 * "list". Otherwise only the logged-in flag is sent, so receivers must check which extra is
 * present.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.AreaList;

import retrofit2.Call;
import retrofit2.Response;

public class GetAreaList extends IntentService {
    public GetAreaList() {
        super("GetAreaList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        // The intent's action, not an extra, selects the request variant; a null action is passed
        // on unchanged.
        String requestSubaction = intent.getAction();

        Call<AreaList> aCall = RequestFactory.get().getAreaList(requestSubaction);

        try {
            Response<AreaList> response = aCall.execute();

            // A non-2xx HTTP response sends no broadcast at all.
            if (response.isSuccess()) {
                AreaList data = response.body();

                if (data.isSuccess()) {
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.areaListResult")
                            .putExtra("list", data.getAreas());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                } else {
                    Intent resIntent = new Intent("lt.lanlelin.protegus2.areaListResult")
                            .putExtra("error_not_logged_inExtra", data.getLoggedIn());

                    LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);
                }
            }
        } catch (Exception e) {
            // Any exception, including a network failure, ends the job without a broadcast.
            DoLog(e.getMessage());
        }
    }


    private void DoLog(String something) {
    }
}
