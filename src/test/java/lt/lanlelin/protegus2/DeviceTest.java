/*
 * Tests of the device features that the web app reaches through the jsi bridge: QR scanning,
 * location and permissions, small helpers, Wi-Fi module setup and file downloads. Each test calls
 * a bridge method and then plays the device's side through Robolectric shadows by feeding camera
 * frames, permission answers, scan results, network callbacks and broadcasts. Replies to the web
 * app are JavaScript calls that RecordingWebView keeps by function name, and AndroidHost.run or
 * runUntil must drain the main looper before these calls or the portal's JSON state are checked.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import lt.lanlelin.protegus2.barcode.BarcodeCaptureActivity;
import module.WifiModule;
import portal.Portal;

/** Jobs 10 and 12 to 15: QR scan, location, device helpers, Wi-Fi module setup and downloads. */
public class DeviceTest extends AppTestBase {

    /**
     * The main activity's WebView, used to reach the chrome client and download listener that the
     * app installed on it.
     */
    private WebView webView;

    @Before
    public void startWebApp() {
        startApp();
        webView = activity.findViewById(R.id.web_view);
    }

    /** A camera preview frame (NV21) showing the QR code of text. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        // Encodes a square code of height by height modules and builds an NV21 frame of
        // width*height*3/2 bytes: the Y plane followed by half as many chroma bytes. Filling with
        // 128 leaves the chroma neutral, and the loops then set each luma byte to 0 for a dark
        // module and 255 elsewhere. Columns past the code's width stay white. For a 640x480
        // preview this gives a 460800-byte frame with a 480x480 code at its left edge.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    /**
     * showQr starts the scanner for a result. The returned record is needed later to hand the
     * scanner's result back to the main activity.
     */
    private ShadowActivity.IntentForResult openScanner() {
        jsi.showQr();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    @Test
    public void aScannedQrCodeGoesBackToTheWebApp() throws Exception {
        ShadowActivity.IntentForResult scan = openScanner();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = launch(BarcodeCaptureActivity.class, scan.intent).get();

        // Reflection reaches the Camera held inside the scanner's camera source so that its shadow
        // can deliver preview frames. Renaming either private field breaks this test.
        Field source = BarcodeCaptureActivity.class.getDeclaredField("mCameraSource");
        source.setAccessible(true);
        Field cameraField = source.getType().getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(source.get(scanner));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame of the preview's size holds no code, so the scanner must keep running.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue("no code, no result", !scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frameWithQrCode("WIFI-MODULE-0042", size.width, size.height));
        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());

        // Passes the scanner's result code and intent back to the main activity as its activity
        // result. The run then lets the scanned text reach the web app and the toast.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AndroidHost.run();
        assertTrue(RecordingWebView.calls("qrJsi.onQrCodeScanned").get(0).endsWith("onQrCodeScanned('WIFI-MODULE-0042');"));
        assertEquals("WIFI-MODULE-0042", toast());
    }

    @Test
    public void aRefusedCameraSaysTheScanFailed() {
        useLanguage("en");
        ShadowActivity.IntentForResult scan = openScanner();
        BarcodeCaptureActivity scanner = launch(BarcodeCaptureActivity.class, scan.intent).get();
        // Grant result -1 is PERMISSION_DENIED. The scanner finishes, and its result makes the
        // main activity report a failed scan without calling the web app.
        scanner.onRequestPermissionsResult(Constants.RequestCodes.PERMISSION_CHECK_CAMERA, new String[] { Manifest.permission.CAMERA }, new int[] { -1 });
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("QR scan failed", toast());
        assertTrue(RecordingWebView.calls("qrJsi.onQrCodeScanned").isEmpty());
    }

    @Test
    public void theCurrentPositionIsSentToThePortal() throws Exception {
        logIn();
        jsi.hasLocationPermission();
        // Before any grant the web app is told false. Asking for the permission uses the GPS
        // request code, and that code is what routes the later grant to locationPermissionGranted.
        assertTrue(RecordingWebView.calls("phoneStateJsi.hasLocationPermissionResponse").get(0).endsWith("(false);"));
        jsi.getLocationPermission();
        assertEquals(Constants.RequestCodes.PERMISSION_FINE_LOCATION_FOR_GPS, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grant result 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(Constants.RequestCodes.PERMISSION_FINE_LOCATION_FOR_GPS, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { 0 });
        assertEquals(1, RecordingWebView.calls("phoneStateJsi.locationPermissionGranted").size());

        simulateLocation();

        // Waits until the portal has received exactly one coordinate. The entry must carry the
        // simulated latitude, the type passed here and the logged-in user's name.
        jsi.sendCoordinates(2, 1, 1);
        assertTrue(AndroidHost.runUntil(() -> Portal.state().getAsJsonArray("coordinates").size() == 1));
        JsonObject sent = Portal.state().getAsJsonArray("coordinates").get(0).getAsJsonObject();
        assertEquals("54.6872", sent.get("lat").getAsString());
        assertEquals("2", sent.get("type").getAsString());
        assertEquals("Jonas", sent.get("user").getAsString());

        // The permission report, asked from the web app's own thread.
        Thread web = new Thread(jsi::getCurrentPermissions);
        web.start();
        web.join();
        AndroidHost.run();
        String report = RecordingWebView.calls("phoneStateJsi.currentPermissionsResponse").get(0);
        assertTrue(report, report.contains("\"accessFineLocationGranted\":\"Granted\"") && report.contains("\"latitude\":\"54.6872\""));
    }

    @Test
    public void aPagesGeolocationPromptWaitsForThePermission() {
        // A one-element array lets the callback lambda record its answer. The prompt must not
        // answer until the permission result for PERMISSION_FINE_LOCATION arrives.
        boolean[] answer = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://web.alarm-portal.example", callback);
        assertTrue(!answer[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(Constants.RequestCodes.PERMISSION_FINE_LOCATION, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { 0 });
        assertTrue(answer[0]);
    }

    @Test
    public void aPromptAfterARefusalIsAnswered() {
        // When a rationale is due, the permission was refused before. The prompt is then answered
        // false at once, and a Boolean left null would show that no answer came.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Boolean[] answer = new Boolean[1];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://web.alarm-portal.example", (origin, allow, retain) -> answer[0] = allow);
        assertEquals(false, answer[0]);
    }

    @Test
    public void deviceHelpersAnswerTheWebApp() {
        // The version name and code are the ones the build gives the app, and the network status
        // JSON must include a mobile_data key.
        assertEquals("4.0", jsi.getAppVersionName());
        assertEquals(4, jsi.getAppVersionCode());
        assertTrue(jsi.getNetworkStatus().contains("\"mobile_data\":"));

        jsi.openSettings();
        Intent settings = nextActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:lt.lanlelin.protegus2", settings.getDataString());
        jsi.openExternalUrl("https://elsewhere.example/help");
        assertEquals("https://elsewhere.example/help", nextActivity().getDataString());

        jsi.doVibrate(300);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        jsi.openMapProvider("54.68", "25.27", "Home");
        // No map app is installed under Robolectric, so the map request ends in a toast.
        assertEquals("Neither Google Maps nor Waze is installed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        jsi.retrieveDateTime(true, false);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 11 is reported to the web app as 12. The
        // time is 0:0 because only the date was asked for.
        picker.updateDate(2026, 11, 24);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(RecordingWebView.calls("timeJsi.onSetTime").get(0).endsWith("onSetTime(2026,12,24,0,0);"));
    }

    /** Android's Wi-Fi is on this network. */
    private static void joinWifi(WifiManager wifi, String ssid) {
        // Makes WifiManager report this SSID as the current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The module's own network, as the host gives it: the module's address leads to its stand-in here. */
    private static SocketFactory moduleNetwork(WifiModule module) {
        // Only the module's address on port 80 is served; any other host or port throws
        // ConnectException, so a request that goes anywhere else fails the test. Accepted
        // connections go to the loopback port where the WifiModule listens. Every overload
        // delegates to the string form.
        return new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                if (!host.equals("192.168.12.1") || port != 80)
                    throw new ConnectException(host + ":" + port + " is not on the module's network");
                return new Socket(InetAddress.getLoopbackAddress(), module.port());
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return createSocket(host, port);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return createSocket(host.getHostAddress(), port);
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return createSocket(address.getHostAddress(), port);
            }
        };
    }

    /** Runs the main thread's tasks one at a time until the web app is told of this step. */
    private static boolean runUntilToldOf(String step) throws InterruptedException {
        // The deadline is 20 seconds of wall-clock time, because background threads do the network
        // work. The loop runs one main-looper task at a time and checks the recorded steps after
        // each. When the looper is idle it sleeps 10 ms so those threads can post. Stopping at the
        // first match leaves later queued tasks unrun.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            if (RecordingWebView.calls("wifiJsi.onWiFiDeviceConnect").stream().anyMatch(call -> call.contains("('" + step)))
                return true;
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return false;
    }

    @Test
    public void theModuleIsFoundAndGetsTheHomeNetwork() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        // Before discovery the network list is "ERR".
        assertEquals("ERR", jsi.getCurrentListOfWifiNetworks());
        jsi.startWifiDiscovery();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two networks are reported, at 2412 and 5500 MHz. The broadcast makes the app read the
        // scan, and the list it gives the web app must contain the module but not Home-5G.
        ScanResult found = ShadowScanResult.newInstance("Module-0042", "00:11:22:33:44:55", "", -50, 2412);
        ScanResult fast = ShadowScanResult.newInstance("Home-5G", "00:11:22:33:44:66", "", -40, 5500);
        shadowOf(wifi).setScanResults(Arrays.asList(found, fast));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        AndroidHost.run();
        String networks = jsi.getCurrentListOfWifiNetworks();
        assertTrue(networks, networks.contains("\"ssid\":\"Module-0042\"") && !networks.contains("Home-5G"));

        // The module listens on a local socket and is closed in finally even if an assertion
        // fails.
        WifiModule module = new WifiModule();
        try {
            joinWifi(wifi, "Home");
            // Joining the home network first lets the app note it before it switches to the
            // module's network.
            jsi.connectToDevice("Module-0042", "Home", "secret");
            // The app asks Android for the module's network; Android joins it.
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Waits until the app has asked ConnectivityManager for the module's network, then
            // reports that network as available, with the redirecting socket factory, as Android
            // would after joining it.
            assertTrue(AndroidHost.runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty()));
            joinWifi(wifi, "Module-0042");
            Network network = ShadowNetwork.newInstance(1);
            shadowOf(network).setSocketFactory(moduleNetwork(module));
            shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(network);

            // Up to the MAC: next the app returns home and waits for the module to be online, which
            // pings an outside address for up to two minutes.
            assertTrue(runUntilToldOf("OKmac_"));
            List<String> steps = RecordingWebView.calls("wifiJsi.onWiFiDeviceConnect");
            assertTrue(steps.get(0).endsWith("('OKdevice_connected');"));
            assertTrue(steps.get(1).endsWith("('OKmac_" + WifiModule.MAC + "');"));
            // These are the home network name, its second field and the password that the module
            // received over HTTP.
            assertEquals("Home", module.field("ssid-sw7i"));
            assertEquals("486f6d65", module.field("ssid-sw7ih"));
            assertEquals("secret", module.field("ssid-sw7p"));
            // The return home hands the main thread its next step, left unrun: a test's end drops
            // what the main thread still has queued.
            activity.wifiSettingsSaveThread.join(20000);
            long deadline = System.currentTimeMillis() + 20000;
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline)
                Thread.sleep(10);
        } finally {
            module.close();
        }
    }

    @Test
    public void aRefusedLocationEndsTheWifiSetup() {
        // Discovery first asks for location. A denial (grant result -1) makes the web app receive
        // ERRpermissions.
        jsi.startWifiDiscovery();
        activity.onRequestPermissionsResult(Constants.RequestCodes.PERMISSION_FINE_LOCATION, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { -1 });
        assertTrue(RecordingWebView.calls("wifiJsi.onWiFiResult").get(0).endsWith("onWiFiResult('ERRpermissions');"));
    }

    @Test
    public void aDownloadGoesToTheDownloadManager() {
        useLanguage("en");
        // The listener hands the URL to DownloadManager as one request and shows a toast. The
        // completion broadcast, once drained, shows the finished toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://web.alarm-portal.example/api/report", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1000);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Download started", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AndroidHost.run();
        assertEquals("Download finished", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
