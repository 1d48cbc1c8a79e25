package lt.lanlelin.protegus2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.Socket;

/**
 * Routes WebView geolocation prompts through Android runtime location permission.
 */
public class WCClient extends WebChromeClient {

    private Socket mSocket;

    private final Context context;
    private final FullscreenActivity myParent;

    public WCClient(Context context, FullscreenActivity myParent) {
        this.context = context;
        this.myParent = myParent;
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In invoke, "true, false" grants access without remembering it, so the page asks
            // again next time.
            if (ContextCompat.checkSelfPermission(myParent, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // We know that we have permission already, so again let's say "Yes".
                callback.invoke(origin, true, false);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(myParent, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The origin and callback are parked on the parent so its permission-result
                // handler can answer the page later.
                ActivityCompat.requestPermissions(myParent, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.RequestCodes.PERMISSION_FINE_LOCATION);
                myParent.geoOrigin = origin;
                myParent.geoCallback = callback;
            } else {
                // Location was refused before, so the page is answered with no access.
                callback.invoke(origin, false, false);
            }
        } else {
            // Before Android M the permission is granted at install time.
            callback.invoke(origin, true, false);
        }
    }
}
