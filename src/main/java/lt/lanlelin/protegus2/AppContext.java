package lt.lanlelin.protegus2;

import androidx.multidex.MultiDexApplication;

public class AppContext extends MultiDexApplication {
    private static AppContext myself;


    @Override
    public void onCreate() {


        super.onCreate();


        myself = this;

    }

    /**
     * Returns null until onCreate has run for this application instance.
     */
    public static AppContext get() {

        return myself;

    }
}
