/*
 * Sends one SOS request for each intent, passing the system id, target id and last location to
 * RequestFactory's react call on the worker thread, then reports through a local broadcast.
 * SosActionActivity starts it after its countdown. The activity treats a broadcast with none of
 * errorExtra, connectionErrorExtra or requestErrorExtra as a sent SOS, so only the accepted branch
 * leaves all three out.
 */
package lt.lanlelin.protegus2.sos_widget;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.React;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends one SOS request per intent. It answers on "lt.lanlelin.protegus2.sos.widget", the action
 * SosActionActivity waits for.
 */
public class SendSosRequest extends IntentService {

    static final String TAG = "SEND_SOS";
    /**
     * While false, DoLog writes nothing.
     */
    static final boolean D = false;

    public SendSosRequest() {
        super("SendSosRequest");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            Call<React> c;
            Response<React> r = null;
            Integer systemId = intent.getIntExtra("systemIdExtra", 0);
            Integer targetId = intent.getIntExtra("targetIdExtra", 0);
            Integer widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
            // -400 lies outside every valid latitude and longitude, so it cannot be mistaken for a
            // real coordinate; SosActionActivity adds these two extras only when it has a
            // location.
            Double longitude = intent.getDoubleExtra("lastLocationLongitude", -400);
            Double latitude = intent.getDoubleExtra("lastLocationLatitude", -400);
            c = RequestFactory.get().react(systemId, targetId, latitude, longitude);
            try {
                r = c.execute();
            } catch (Exception e){
                // On a thrown call, the connection error broadcast is sent here; r stays null and
                // the method returns below.
                DoLog(e.getMessage());
                Intent i = new Intent("lt.lanlelin.protegus2.sos.widget");
                i.putExtra("androidWidgetidExtra",widgetId);
                i.putExtra("targetIdExtra",targetId);
                i.putExtra("connectionErrorExtra",true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            }
            if(r==null){
                return;
            }
            // Exceptions in this block are only logged, with no broadcast, so the activity's ten
            // second timeout is what ends its wait.
            try{
                if(r.isSuccess()) {
                    React data = r.body();
                    if(data.isSuccess()) {
                        DoLog("success");
                        Intent i = new Intent("lt.lanlelin.protegus2.sos.widget");
                        i.putExtra("targetIdExtra",targetId);
                        i.putExtra("systemIdExtra", systemId);
                        i.putExtra("androidWidgetidExtra",widgetId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    } else {
                        // Refusals carry no widget id; the activity reads only the error extras
                        // from this broadcast.
                        DoLog("Failed to send SOS. " + data.getError());
                        Intent i = new Intent("lt.lanlelin.protegus2.sos.widget");
                        i.putExtra("targetIdExtra",targetId);
                        i.putExtra("systemIdExtra", systemId);
                        // Empty error text is sent as a request error, so the refusal is not
                        // taken for success.
                        if(!data.getError().contentEquals("")) {
                            i.putExtra("errorExtra",data.getError());
                        } else {
                            i.putExtra("requestErrorExtra", "");
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    }
                }else{
                    Intent i = new Intent("lt.lanlelin.protegus2.sos.widget");
                    i.putExtra("androidWidgetidExtra",widgetId);
                    i.putExtra("targetIdExtra",targetId);
                    // The HTTP status code travels as text, for example "404", and the activity
                    // appends it to its request error message.
                    i.putExtra("requestErrorExtra", Integer.toString(r.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    DoLog("Request failed");
                }
            }catch (Exception e){
                DoLog(e.getMessage());

            }
        }
    }

    private void DoLog(String str){
        if(D){
            Log.e(TAG, str);
        }
    }

}
