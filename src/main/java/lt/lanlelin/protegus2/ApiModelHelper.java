/*
 * Static one-line wrappers that forward to Android framework calls: creating a notification
 * channel, creating a Wi-Fi network specifier builder, checking and requesting runtime
 * permissions, and looking up system services. Each overload takes one specific app component type
 * and calls the same-named method on it, returning its result unchanged. The class holds no state,
 * so the calls can be made in any order.
 */
package lt.lanlelin.protegus2;

import android.app.NotificationChannel;
import android.net.wifi.WifiNetworkSpecifier;

import lt.lanlelin.protegus2.rtsp.VideoPreviewActivity;
import lt.lanlelin.protegus2.services.FcmService;
import lt.lanlelin.protegus2.sos_widget.SosActionActivity;

public final class ApiModelHelper {
    public static void noOp() {}

    /**
     * NotificationChannel exists only from API level 26, so callers must reach this only on such
     * devices.
     */
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Returns a fresh, unconfigured builder each call; WifiNetworkSpecifier exists only from API
     * level 29.
     */
    public static WifiNetworkSpecifier.Builder createWifiNetworkSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

    public static int checkSelfPermission(FullscreenActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int checkSelfPermission(SosActionActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(FullscreenActivity context, String[] permissions, int permRes) {
        context.requestPermissions(permissions, permRes);
    }

    public static void requestPermissions(NoConnectionActivity context, String[] permissions, int permRes) {
        context.requestPermissions(permissions, permRes);
    }

    public static void requestPermissions(SosActionActivity context, String[] permissions, int permRes) {
        context.requestPermissions(permissions, permRes);
    }

    public static void requestPermissions(VideoPreviewActivity context, String[] permissions, int permRes) {
        context.requestPermissions(permissions, permRes);
    }

    /**
     * The raw Class argument means the result comes back as plain Object, so callers cast it to
     * the service type they asked for.
     */
    public static Object getSystemService(FcmService context, Class cls) {
        return context.getSystemService(cls);
    }
    public static Object getSystemService(FullscreenActivity context, Class cls) {
        return context.getSystemService(cls);
    }
}
