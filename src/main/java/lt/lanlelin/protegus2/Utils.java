/*
 * Static helpers for the app: a network check, conditional logging, a persisted counter that hands
 * out increasing ids, mapping an area status to an icon, dp-to-pixel conversion and a widget cell
 * count. Only getID keeps state, a process-wide lock and one value in a preferences file.
 */
package lt.lanlelin.protegus2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Utils {
    private static Utils mInstance = null;

    private Utils() {}

    public static Utils getInstance() {
        if (mInstance == null)
            mInstance = new Utils();
        return mInstance;
    }

    /**
     * Needs AppContext to be set. Returns true only when an active network exists and is both
     * connected and available.
     */
    public static boolean isConnectedToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected() && activeInfo.isAvailable();
    }

    /**
     * Logs only when DEBUG is true and both the tag and the message are non-null.
     */
    public static void log(boolean DEBUG, String TAG, String msg) {
        if (DEBUG) {
            if (TAG == null) {
                return;
            }
            if (msg == null)
                return;
            Log.d(TAG, msg);
        }
    }

    private static final Lock mutex = new ReentrantLock();

    /**
     * The lock makes the read, increment and write one step for callers in this process.
     * SharedPreferences updates its in-memory value at once even with apply, so the next call
     * reads the new value. The first call returns 1, then 2, and so on.
     */
    public static int getID(Context context) {
        mutex.lock();
        try {
            // apsauga.
            int nextId = context.getSharedPreferences("protegus-v3-data", Context.MODE_PRIVATE).getInt("protegus_global_id", 0) + 1;
            SharedPreferences.Editor editor = context.getSharedPreferences("protegus-v3-data", Context.MODE_PRIVATE).edit();
            editor.putInt("protegus_global_id", nextId);
            editor.apply();
            return nextId;
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Maps an area status string to an icon. "alarmed" only matters for 2, 3 and 4, and any
     * unlisted value shows the unknown icon. The status must not be null.
     */
    public static void setAreaIcon(String status, boolean alarmed, ImageView imageView) {
        if (status.contentEquals("-1")) {
            imageView.setImageResource(R.drawable.area_disabled);
        } else if (status.contentEquals("1")) {
            imageView.setImageResource(R.drawable.disarm_mini);
        } else if (status.contentEquals("2")) {
            if (alarmed) {
                imageView.setImageResource(R.drawable.arm_alarmed_mini);
            } else {
                imageView.setImageResource(R.drawable.arm_mini);
            }
        } else if (status.contentEquals("3")) {
            if (alarmed) {
                imageView.setImageResource(R.drawable.stay_alarmed_mini);
            } else {
                imageView.setImageResource(R.drawable.stay_mini);
            }
        } else if (status.contentEquals("4")) {
            if (alarmed) {
                imageView.setImageResource(R.drawable.sleep_alarmed_mini);
            } else {
                imageView.setImageResource(R.drawable.sleep_mini);
            }
        } else if (status.contentEquals("5")) {
            imageView.setImageResource(R.drawable.icon_status_changing);
        }  else {
            imageView.setImageResource(R.drawable.icon_status_unknown);
        }
    }

    public static int DipToPx(int dpValue, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the smallest n of at least 2 with n*60-30 >= sizeInDp, minus one. Examples: 40 dp
     * gives 1, 90 dp gives 1, 110 dp gives 2 and 200 dp gives 3; zero or negative sizes give 1.
     */
    public static int getCellsForSize(int sizeInDp) {
        int n = 2;
        while ((n * 60) - 30 < sizeInDp) {
            n++;
        }
        return n - 1;
    }
}
