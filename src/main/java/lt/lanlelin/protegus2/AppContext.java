/*
 * Application subclass that keeps a static reference to itself for AppContext.get(), which returns
 * null until onCreate runs, and registers a SwitchWidget receiver for the local output-widget
 * broadcast.
 */
package lt.lanlelin.protegus2;

import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

public class AppContext extends MultiDexApplication {
    private static AppContext myself;


    @Override
    public void onCreate() {


        super.onCreate();


        myself = this;

        LocalBroadcastManager.getInstance(this).registerReceiver(new SwitchWidget(), new IntentFilter(Constants.Broadcasts.OUTPUT_WIDGET));

    }

    public static AppContext get() {

        return myself;

    }
}
