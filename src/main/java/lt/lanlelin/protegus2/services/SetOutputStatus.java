/*
 * Sends one output switch request for each incoming intent and reports the outcome as a local
 * broadcast that carries the ids back to the listener. The intent's target id goes to
 * RequestFactory's setPgmStatus call, which runs synchronously on the worker thread. A thrown
 * exception, an HTTP failure, a refused result and an accepted result each produce a different set
 * of extras under the same action and subAction. On acceptance, the returned output object
 * supplies the new on state, icon number and enabled flag.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.SetOutputStatusResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles one output switch request per intent on the IntentService worker thread and reports the
 * outcome as a local broadcast with action "lt.lanlelin.protegus2.output.widget" and subAction
 * "pgmSwitch".
 */
public class SetOutputStatus extends IntentService {
    static final String TAG = "SET_SWITCH_STATUS";
    /**
     * While false, DoLog writes nothing, so every log call in this class is silent.
     */
    static final boolean D = false;

    public SetOutputStatus() {
        super("SetOutputStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            Call<SetOutputStatusResult> c;
            Response<SetOutputStatusResult> r = null;
            // Missing extras read as 0, and the target id is sent to the server even then.
            Integer targetId = intent.getIntExtra("targetIdExtra", 0);
            Integer systemId = intent.getIntExtra("systemIdExtra", 0);
            Integer widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
            c = RequestFactory.get().setPgmStatus(targetId);
            try {
                r = c.execute();
            } catch (Exception e){
                // A thrown call means there is no response: the connection error broadcast goes
                // out here, r stays null, and the check below ends the method.
                DoLog(e.getMessage());
                Intent i = new Intent("lt.lanlelin.protegus2.output.widget");
                i.putExtra("subAction", "pgmSwitch");
                i.putExtra("androidWidgetidExtra", widgetId);
                i.putExtra("targetIdExtra",targetId);
                i.putExtra("connectionErrorExtra",true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            }
            if(r==null){
                return;
            }
            // Exceptions in this block, including a missing key in the output object, are only
            // logged, and no broadcast is sent for them.
            try{
                if(r.isSuccess()) {
                    SetOutputStatusResult data = r.body();
                    if(data.isSuccess()) {
                        DoLog("success");
                        // The output object is serialized back to JSON so its fields can be read
                        // by key. A value of 1 maps to true and any other number to false, for
                        // example on 1 gives pgmStateExtra true and on 0 gives false.
                        String respString = new Gson().toJson(data.getPgm());
                        JSONObject o = new JSONObject(respString);
                        int on = o.getInt("on");
                        int iconNumber = o.getInt("icon_number");
                        int enabled = o.getInt("enabled");
                        Intent i = new Intent("lt.lanlelin.protegus2.output.widget");
                        i.putExtra("subAction", "pgmSwitch");
                        i.putExtra("widgetIconIdExtra", iconNumber);
                        i.putExtra("pgmStateExtra",on==1);
                        i.putExtra("enabled",enabled==1);
                        i.putExtra("targetIdExtra", targetId);
                        i.putExtra("systemIdExtra", systemId);
                        i.putExtra("androidWidgetidExtra", widgetId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    } else {
                        // With empty error text, this broadcast carries only subAction and the
                        // target and system ids.
                        DoLog("Failed to change PGM status. " + data.getError());
                        Intent i = new Intent("lt.lanlelin.protegus2.output.widget");
                        i.putExtra("subAction", "pgmSwitch");
                        i.putExtra("targetIdExtra", targetId);
                        i.putExtra("systemIdExtra", systemId);
                        if(!data.getError().contentEquals("")) {
                            i.putExtra("errorExtra", data.getError());
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    }
                }else{
                    Intent i = new Intent("lt.lanlelin.protegus2.output.widget");
                    i.putExtra("subAction", "pgmSwitch");
                    i.putExtra("androidWidgetidExtra", widgetId);
                    i.putExtra("targetIdExtra",targetId);
                    // The HTTP status code is sent as text, for example "500".
                    i.putExtra("requestErrorExtra", Integer.toString(r.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    DoLog("Request failed");
                }
            }catch (Exception e){
                DoLog(e.getMessage());
            }
        }
    }

    private void DoLog(String s){
        if(D){
            Log.e(TAG, s);
        }
    }
}
