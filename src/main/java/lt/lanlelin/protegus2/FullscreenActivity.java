/*
 * Hosts the app's web front end in a full-screen WebView and links it to the phone. The page calls
 * Java through the jsi object, and Java answers by injecting calls into window namespaces with
 * callJsFunction. Startup runs a connectivity check whose broadcast either loads the front-end URL
 * or opens a no-connection screen. A first launch also shows a language picker, and its
 * translations reach the page only after the page says it has loaded. Activity fields are shared
 * by a socket.io relay of server events and by a Wi-Fi registration state machine that joins a
 * device's access point, writes credentials over TCP, returns home and polls until the device is
 * online.
 */
package lt.lanlelin.protegus2;

import android.Manifest;
import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus2.barcode.BarcodeCaptureActivity;
import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.requests.services.CheckConnection;
import lt.lanlelin.protegus2.requests.services.GetLanguages;
import lt.lanlelin.protegus2.requests.services.GetTranslations;
import lt.lanlelin.protegus2.requests.services.UpdateTranslations;
import lt.lanlelin.protegus2.rtsp.VideoPreviewActivity;
import lt.lanlelin.protegus2.serialized_objects.SocketParams;
import lt.lanlelin.protegus2.services.IconDownloader;
import lt.lanlelin.protegus2.services.SendCoordinates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {
	private static final boolean LOG_DEBUG = true;
	/**
	 * Lowercase digit table indexed by a 4-bit value in asHex, so 10 maps to 'a' and 15 to 'f'.
	 */
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	private void log(String txt) {
		if (LOG_DEBUG) {
			Log.d("[FS]", txt);
		}
	}

	private WebView webView;

	/**
	 * Sets up the WebView with storage, JavaScript, geolocation, custom clients, the bridge object
	 * and download handling. It then starts URL selection, registers the two long-lived local
	 * receivers, applies the immersive flags and keyboard tracking, and finally handles work for
	 * an OS upgrade and for the first launch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("Create");
		setContentView(R.layout.activity_fullscreen);

		webView = findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);

		// Both clients get the activity itself as well as the application context, so their
		// callbacks can reach back into this activity.
		webView.setWebViewClient(new WVClient(this.getApplicationContext(), this));
		webView.setWebChromeClient(new WCClient(this.getApplicationContext(), this));

		// The string resource is formatted with the WebView's stock agent and the device language
		// code, so requests identify the app and its language.
		String ua = getString(R.string.user_agent_start, webView.getSettings().getUserAgentString(), Locale.getDefault().getLanguage());
		webSettings.setUserAgentString(ua);
		// The page reaches AngularCallbackHandler as window.jsi. Its methods run on a WebView
		// bridge thread, not the UI thread, which is why many of them hop with runOnUiThread
		// before touching views or dialogs.
		webView.addJavascriptInterface(new AngularCallbackHandler(), "jsi");
		webView.setDownloadListener(downloadListener);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		WebView.setWebContentsDebuggingEnabled(true);

		// Chooses the first URL to load, which is a notification path, a deep link or the
		// front-end base. It then starts the connection check, whose answer arrives at
		// CheckConnectionReceiver.
		checkIntent(getIntent());
		RelativeLayout theLangContainer = findViewById(R.id.lang_container);

		// Stays registered for the activity's lifetime, except that CheckConnectionReceiver
		// unregisters it on failure and onActivityResult registers it again when the no-connection
		// screen returns.
		IntentFilter theFilter = new IntentFilter("lt.lanlelin.protegus2.checkConnectionResult");
		checkConnectionReceiver = new CheckConnectionReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(checkConnectionReceiver, theFilter);

		// Carries log lines and FCM tokens from onCurrentToken to generalReceiver, which passes
		// them to the page.
		IntentFilter generalFilter = new IntentFilter("lt.lanlelin.protegus2.general");
		theGeneralReceiver = new generalReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(theGeneralReceiver, generalFilter);

		// 7687 hides both system bars in sticky immersive mode, 6659 keeps the status bar visible
		int _flags;
		// Below Android 14 the flags apply directly. From 14 on, full-screen intents need a
		// runtime grant, so the grant is requested and the milder set is used until
		// onRequestPermissionsResult adds the full-screen bits.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			_flags = 7687;
		} else {
			if (getApplicationContext().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.USE_FULL_SCREEN_INTENT }, PERMISSIONS_REQUEST_CODE_FULL_SCREEN);
			}
			_flags = 6659;
		}

		getWindow().getDecorView().setSystemUiVisibility(_flags);

		final View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Fires when the system bars reappear, for example after a swipe. After 3 seconds
				// the flags are applied again, and the set is chosen by whether the full-screen
				// grant exists at that moment.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					CountDownTimer tmr = new CountDownTimer(3000, 3000) {
						public void onTick(long arg0) {}

						public void onFinish() {
							Context context = getApplicationContext();
							int _flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
									&& context.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED
									? 6659 : 7687;
							getWindow().getDecorView().setSystemUiVisibility(_flags);
						}
					};
					tmr.start();
				}
			}
		});

		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final Rect r = new Rect();
				webView.getWindowVisibleDisplayFrame(r);
				final int screenHeight = webView.getRootView().getHeight();

				// The gap between the root view's bottom and the visible frame's bottom
				// approximates the keyboard height. For example, a root of 2000 px with a visible
				// bottom of 1200 gives 800.
				final int keypadHeight = screenHeight - r.bottom;

				// 15 percent of the screen separates a keyboard from system bars. With 2000 px the
				// threshold is 300, so 800 counts as open and a 100 px bar does not. The
				// isKeyboardShowing flag makes each transition fire only once.
				if (keypadHeight > screenHeight * 0.15) {
					if (!isKeyboardShowing) {
						isKeyboardShowing = true;
						// Shrinks the WebView to the visible area plus the gap measured with the
						// keyboard closed in onFinished. With 2000, 800 and a closed gap of 100,
						// the new height is 1300.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webView.getWidth(), screenHeight - keypadHeight + theKeypadHeightWhenClosed);
						webView.setLayoutParams(params);
						onKeyboardVisibilityChanged(true);
					}
				} else {
					if (isKeyboardShowing) {
						isKeyboardShowing = false;
						// Restores the full root height once the keyboard has gone.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webView.getWidth(), screenHeight);
						webView.setLayoutParams(params);
						onKeyboardVisibilityChanged(false);
					}
				}
			}
		});

		SharedPreferences settings = Settings.get();

		// Runs once per change of Android version. This includes the first launch, where the
		// stored default 0 never matches.
		int lastSdk = settings.getInt("last-version-of-android-sdk", 0);
		if (lastSdk != Build.VERSION.SDK_INT) {
			log("Aptikome android versijos pasikeitima. Buvo " + lastSdk + " nauja yra " + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = getSystemService(NotificationManager.class);
				if (notificationManager != null) {
					// The alert channel's ID carries a stored revision suffix: revision 0 gives
					// the bare base ID and revision 3 gives base_3. Only the current revision's
					// channel is deleted, and only when it exists.
					int ver = settings.getInt("last-version-of-alert-notification-channel", 0);
					String CHANNEL_ID = "protegus_3_alert" + (ver == 0 ? "" : "_" + ver);
					NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
					if (channel != null) {
						notificationManager.deleteNotificationChannel(CHANNEL_ID);
					}
				}
			}
			// Storing the new level makes this block run only once per OS change.
			Settings.set("last-version-of-android-sdk", Build.VERSION.SDK_INT);
		}

		// The flag defaults to true, so the picker shows on first launch. It is cleared at once,
		// so later starts skip the picker even if no language was ever chosen.
		boolean showLangs = settings.getBoolean("app-first-launch", true);
		if (showLangs == false) {
			log("Ne pirmas kartas, tai nerodom kalbu lango");
			theLangContainer.setVisibility(View.INVISIBLE);
		} else {
			Settings.set("app-first-launch", false);
			log("Pirmas kartas, rodom kalbas.");
			ShowLanguageSelection();
			// On Android 13+ the notification permission is asked first, and the do-not-disturb
			// explanation follows from onRequestPermissionsResult once it is granted. If
			// notifications are already on, the explanation is shown directly, but only once,
			// guarded by has-presented-dnd-message.
			if (!areNotificationsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSIONS_REQUEST_CODE_NOTIFICATIONS);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (!settings.getBoolean("has-presented-dnd-message", false)) {
					ShowDndMessage();
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}


	/**
	 * Current TranslationReceiver. A subscribing ShowLanguageList call replaces it, and
	 * NotifyAboutLanguage unregisters it.
	 */
	private TranslationReceiver receiver = null;

	/**
	 * Picker download state. languageBeingDownloaded names the prefetched language, and
	 * languageCompletedDownloading is set by any translation result. languageData and
	 * languageVersion hold the last good result, languageCode is the user's pick, and
	 * languageConfirmed records that a pick is waiting for its translations.
	 */
	private String languageBeingDownloaded = "";
	private boolean languageCompletedDownloading = false;
	private String languageData = "";
	private String languageVersion = "";
	private String languageCode = "";
	private boolean languageConfirmed = false;
	/**
	 * Set by the page's first loaded() call. Until then doLog and FCM token forwarding skip the
	 * page.
	 */
	public boolean angularLoaded = false;

	boolean isKeyboardShowing = false;
	/**
	 * Back behaviour chosen by the page: 'normal', 'close', or anything else, which makes back do
	 * nothing. backClickedAt and backClickCounter track the press-twice-to-close window.
	 */
	String backButtonType = "noop";
	private Date backClickedAt = null;
	private boolean backClickCounter = false;


	/**
	 * socketIsConnected mirrors the socket.io connect and disconnect events.
	 * socketShouldBeConnected records that the page asked for a socket, so onResume rebuilds it.
	 */
	private boolean socketIsConnected = false;
	private boolean socketShouldBeConnected = false;
	/**
	 * TCP link to the Wi-Fi device, with its line-based reader and auto-flushing writer.
	 * tcpConnectionFailed replaces all three before each exchange.
	 */
	private Socket sDevice;
	private PrintWriter out;
	private BufferedReader in;
	private CheckConnectionReceiver checkConnectionReceiver = null;
	private generalReceiver theGeneralReceiver = null;

	/**
	 * Gap between the root bottom and the visible frame with no keyboard. onFinished measures it,
	 * and it is added back when the keyboard opens.
	 */
	private int theKeypadHeightWhenClosed = 0;

	/**
	 * Set only by startWifi at the end of the permission chain. Null means discovery never
	 * started, which wifiNetworksToString reports as ERR.
	 */
	WifiManager wifiManager = null;
	/**
	 * Latest scan results, refreshed by wifiScanOk and read by wifiNetworksToString for the page.
	 */
	List<ScanResult> currentWifiNetworks = null;
	/**
	 * Non-null while the location-off dialog is showing, so checkForLocationServiceState does not
	 * stack dialogs.
	 */
	private AlertDialog.Builder locationAlert = null;

	/**
	 * The device access point's SSID and the home network credentials sent to the device, all set
	 * by connectToDevice.
	 */
	private String wifiDevice = "";
	private String wifiSsid = "";
	private String wifiPass = "";

	/**
	 * Number of status attempts made by getDeviceWifiStatus, capped at 10. Only connectToDevice
	 * resets it, so retries after an ERR continue the same count.
	 */
	private int deviceWifiStatusCheckCounter = 0;
	/**
	 * Current registration phase from Constants.WifiSteps, and -1 until connectToDevice starts a
	 * run. onWifiOperationResult, onDeviceConnection, connectToWifi and WaitForWifi all branch on
	 * it.
	 */
	private int wifiRegistrationStep = -1;


	/**
	 * Retry counters for saveWifiSettings, reset per run by connectToDevice. TCP, write and
	 * acknowledgement failures each allow three retries, and switching to the device network
	 * allows five attempts.
	 */
	int failedTcpConnectCount = 0;
	int failedSettingsAckCount = 0;
	int failedWriteCount = 0;
	int failedWifiSwitchCount = 0;
	/**
	 * SSID joined before the run, rejoined afterwards when it is non-empty. deviceMac holds the
	 * MAC parsed from the device's acknowledgement and later goes to the online check.
	 */
	String wifiBeforeOperations = "";
	String deviceMac = "";
	int connectionCheckCount = 0;
	boolean statusOperationFailed = false;
	/**
	 * Network that device TCP sockets are created on. The Android 10+ network callback sets it,
	 * and so does WaitForWifi after binding.
	 */
	private Network networkToUse = null;
	private FusedLocationProviderClient fusedLocationProviderClient;

	/**
	 * Capacity-one hand-off between the page's load signal and NotifyAboutLanguage. loaded() and
	 * showLanguageSelection() add a token, and NotifyAboutLanguage's thread blocks in take() until
	 * one is there, then consumes it.
	 */
	final BlockingQueue<Boolean> angularLoadedWaiterQueue = new ArrayBlockingQueue<>(1);

	/**
	 * Moment after which an offline device is reported as not reaching the cloud. It is set 80
	 * seconds ahead when the return to the home network succeeds.
	 */
	Date deadlineForDeviceToConnectToCloud = null;
	/**
	 * Handles a tap on a picker row, whose tag holds the language code. The choice is stored in
	 * settings before the null check.
	 */
	final View.OnClickListener languageItemClick = view -> {
		String langCode = (String) view.getTag(R.id.language_name_id);
		languageCode = langCode;
		Settings.set("currently-selected-language", langCode);
		if (langCode == null) return;
		log("Paspausta ant kalbos mygtuko " + langCode);
		// Three cases. If the prefetched language has arrived, it is handed on at once. If it is
		// still downloading, languageConfirmed lets TranslationReceiver hand it on when it lands.
		// If another language was chosen, its download starts and the row shows the loading text
		// until the result restores the name.
		if (languageBeingDownloaded.contentEquals(langCode) && languageCompletedDownloading) {
			log("Sita kalba jau atsiusta, todel perduodam zinia toliau");
			NotifyAboutLanguage();
		} else if (languageBeingDownloaded.contentEquals(langCode)) {
			languageConfirmed = true;
			log("Pasirinkta kalba dar neatsiusta, bet ji yra siunciama, todel reikia siek tiek palaukti ir automatiskai eiti toliau.");
		} else {
			languageConfirmed = true;
			log("Patvirtinam kad pasirinkom kalba " + langCode);
			((TextView) view.findViewById(R.id.lang_text)).setText(getString(R.string.loading_text));
			Intent data = new Intent(this.getApplicationContext(), GetTranslations.class);
			data.putExtra("data", langCode);
			data.setAction("get");
			log("Start getTranslations " + langCode);
			GetTranslations.Start(data, getApplicationContext());
		}
	};

	/**
	 * Shows two built-in languages at once. When GetLanguagesReceiver fires, it replaces them with
	 * the server list. Only the first list subscribes to translation results.
	 */
	private void ShowLanguageSelection() {
		HashMap<String, String> langs = new HashMap<String, String>();
		langs.put("en", "English");
		langs.put("lt", "Lietuvių");
		ShowLanguageList(langs, true);

		IntentFilter filter = new IntentFilter("lt.lanlelin.protegus2.getLanguagesResult");
		LocalBroadcastManager.getInstance(this).registerReceiver(new GetLanguagesReceiver(), filter);

		Intent langIntent = new Intent(this.getApplicationContext(), GetLanguages.class);
		langIntent.setAction("lang");
		GetLanguages.Start(langIntent, this.getApplicationContext());
	}

	/**
	 * Rebuilds the picker rows from a code-to-name map, and an empty map leaves the current rows
	 * untouched. Rows follow the map's iteration order, except that the device language goes first
	 * and its translations start downloading straight away.
	 */
	private void ShowLanguageList(HashMap<String, String> dataIn, boolean subscribeToTranslation) {
		if (dataIn.size() == 0) return;
		RelativeLayout theLangContainer = findViewById(R.id.lang_container);
		// Only the subscribing call resets the confirmation and registers a receiver. The
		// server-list rebuild passes false, so the existing receiver keeps working.
		if (subscribeToTranslation) {
			languageConfirmed = false;
			IntentFilter filter = new IntentFilter("lt.lanlelin.protegus2.translationResult");
			receiver = new TranslationReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
			TextView titleText = findViewById(R.id.language_list_text);
			titleText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_thin));
			titleText.setText(Settings.getTranslation("mobileapp.titles.chooseLanguage"));
		}

		String defaultLanguageName = Locale.getDefault().getLanguage();

		LinearLayout container = findViewById(R.id.language_list_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			log("Inflater null todel negalim rodyti kalbu lango");
			return;
		}
		container.removeAllViews();
		for (String code : dataIn.keySet()) {
			String name = dataIn.get(code);
			@SuppressLint("InflateParams") View languageItem = inflater.inflate(R.layout.language_item, container, false);
			languageItem.setTag(R.id.language_name_id, code);
			languageItem.setOnClickListener(languageItemClick);
			TextView subCode = languageItem.findViewById(R.id.lang_sub_code);
			// The visible sub-code is blank. The display name is kept in its content description
			// so TranslationReceiver can restore the row label after the loading text.
			subCode.setText("");
			subCode.setContentDescription(name);
			TextView txtName = languageItem.findViewById(R.id.lang_text);
			txtName.setText(name);

			// Compares the device language code, such as 'lt', with the row code. A rebuild from
			// the server list therefore starts the prefetch again for that language.
			if (defaultLanguageName.contentEquals(code)) {
				container.addView(languageItem, 0);
				loadLanguageFor(code);
			} else {
				container.addView(languageItem);
			}
		}
		theLangContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks langCode as the prefetched language, clears its completion flag and starts
	 * GetTranslations. The result arrives at TranslationReceiver.
	 */
	private void loadLanguageFor(String langCode) {
		log("Kraunam kalba " + langCode);
		languageBeingDownloaded = langCode;
		languageCompletedDownloading = false;
		Intent data = new Intent(getApplicationContext(), GetTranslations.class);
		data.putExtra("data", langCode);
		data.setAction("get");
		log("Start getStranslations kalbai " + langCode);
		GetTranslations.Start(data, getApplicationContext());
	}

	/**
	 * Methods the page calls through window.jsi. They run on a bridge thread, so anything touching
	 * views or dialogs hops to the UI thread, and callJsFunction hops on its own when called from
	 * here.
	 */
	@SuppressWarnings("unused")
	public class AngularCallbackHandler {

		/**
		 * Stores the page's back behaviour for onBackPressed.
		 */
		@JavascriptInterface
		public void setBackButtonType(String type) {
			backButtonType = type;
			log("Angular atsiunte back tipa " + type);
		}

		/**
		 * Parses the page's JSON into SocketParams and opens the socket.io connection. The
		 * connection step also saves the parameters for onResume.
		 */
		@JavascriptInterface
		public void onSocketParamsGot(String params) {
			log("Angular atsiunte web socket parametrus. Startuojam...");
			SocketParams p = new Gson().fromJson(params, SocketParams.class);
			connectWebSocket(p);
		}

		@JavascriptInterface
		public void onSocketClose() {
			log("Angular atsiunte kad reikia atjungti web socket.");
			disconnectSocket();
		}

		@JavascriptInterface
		public void doGoogleLogin() {
			log("Darom google login.");
			runOnUiThread(FullscreenActivity.this::DoGoogleSignIn);
		}

		@JavascriptInterface
		public void onNewToken(String token) {
			log("Angular atsiunte nauja login token");
			Settings.set("angular-token", token);
		}

		/**
		 * Only the first call counts. It releases the queue token that NotifyAboutLanguage waits
		 * for, fetches the FCM token for forwarding, and asks the page for the reaction and PGM
		 * icon path lists. Each request passes the stored icon version with the s prefix, 0 when
		 * none is stored.
		 */
		@JavascriptInterface
		public void loaded() {
			log("Angular loaded");
			if (angularLoaded) {
				log(" Dar karta gavom, kad angular uzsikrove. Kazkas negerai?");
			} else {
				angularLoaded = true;
				try {
					angularLoadedWaiterQueue.put(true);
				} catch (Exception e) {
				}

				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(onCurrentToken);
				runOnUiThread(() -> {
					SharedPreferences settings = Settings.get();
					String iconsVersion = settings.getString("reactions-icons-version", "0");
					log("Siunciam i angular uzklausa gauti reakciju ikonu pavadinimus.");
					callJsFunction("phoneStateJsi", "getIconPaths", new String[] { "sreactions", "s" + iconsVersion });

					iconsVersion = settings.getString("pgm-icons-version", "0");
					log("Siunciam i angular uzklausa gauti pgm ikonu pavadinimus.");
					callJsFunction("phoneStateJsi", "getIconPaths", new String[] { "spgm", "s" + iconsVersion });
				});
			}
		}

		@JavascriptInterface
		public void showQr() {
			log("Angular nurode atidaryti qr skeneri");
			handleQrScanner();
		}

		/**
		 * Receives the page's log one line per call. Index 0 starts a fresh buffer, an index equal
		 * to totalLines appends and writes the file, and anything in between appends. For
		 * totalLines 2 the page sends indices 0, 1 and 2.
		 */
		@JavascriptInterface
		public void onDownloadLog(int lineIndex, int totalLines, String line) {
			if (lineIndex == 0) {
				logFile = new StringBuilder();
				logFile.append(line);
				logFile.append("\r\n");
				showMessage("Siunčiama...", -1);
			} else if (lineIndex == totalLines) {
				logFile.append(line);
				logFile.append("\r\n");
				// Below Android 6 the storage grant comes with install. From 6 on, a missing grant
				// starts a request, and this call returns without writing the buffered log.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (getApplicationContext().checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] { permission.WRITE_EXTERNAL_STORAGE }, 1);
						return;
					}
				}

				File root = getExternalFilesDir(null);
				if (root == null) {
					showMessage("Negalim niekur saugot.", -1);
					return;
				}

				// An existing file is deleted before it is rewritten; otherwise the logs directory
				// is created if needed. The bytes use the platform default charset.
				File f = new File(root.getPath() + "/logs/protegus2_log.txt");
				try {
					if (f.exists()) {
						f.delete();
					} else if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
						showMessage("Nepavyko sukurti reikiamų katalogų. Negalim siųsti failo.", -1);
					}
					OutputStream os = new FileOutputStream(f);
					os.write(logFile.toString().getBytes());
					os.close();
					showMessage("Siuntimas baigtas. Išsaugotas '" + f.getPath() + "' failas.", -1);
				} catch (Exception e) {
					showMessage("Klaida saugant failą: " + e.getMessage(), -1);
				}
			} else {
				logFile.append(line);
				logFile.append("\r\n");
			}
		}

		/**
		 * Shares the saved log file with a mail app through the FileProvider authority and grants
		 * the receiving app read access. If no readable file exists yet, a message is shown
		 * instead.
		 */
		@JavascriptInterface
		public void mailLogFile() {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@vendor.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "beta2 log");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			File root = getExternalFilesDir(null);
			if (root == null) {
				showMessage("Nezinom iš kur imti.", -1);
				return;
			}

			File file = new File(root.getPath() + "/logs/protegus2_log.txt");
			if (file.exists() && file.canRead()) {
				Uri uri = FileProvider.getUriForFile(getApplicationContext(), "lt.lanlelin.protegus2.fileprovider", file);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
			} else {
				showMessage("Neegzistuoja arba negalim nuskaityti.", -1);
			}
		}

		/**
		 * Records that the question has been asked, which canAskForLocationPermission relies on.
		 * The answer reaches the page through onRequestPermissionsResult, and only when granted.
		 * Before Android 6 the grant is implicit and reported at once.
		 */
		@JavascriptInterface
		public void getLocationPermission() {
			Settings.set("first-time-asking-location-permission", false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (getApplicationContext().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { permission.ACCESS_FINE_LOCATION }, PERMISSIONS_REQUEST_CODE_REQUEST_LOCATION);
				}
			} else {
				runOnUiThread(() -> callJsFunction("phoneStateJsi", "locationPermissionGranted", new String[] {}));
			}
		}

		@JavascriptInterface
		public void hasLocationPermission() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean hasPermission = getApplicationContext().checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				runOnUiThread(() -> callJsFunction("phoneStateJsi", "hasLocationPermissionResponse", new String[] { hasPermission ? "btrue" : "bfalse" }));
			} else {
				runOnUiThread(() -> callJsFunction("phoneStateJsi", "hasLocationPermissionResponse", new String[] { "btrue" }));
			}
		}

		/**
		 * Tells the page whether a system prompt can still appear. The answer is false only when
		 * the platform offers no rationale and the permission was asked before. A first request
		 * answers true, since the rationale check is false before any request.
		 */
		@JavascriptInterface
		public void canAskForLocationPermission() {
			SharedPreferences settings = Settings.get();
			boolean firstTime = settings.getBoolean("first-time-asking-location-permission", true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean canAsk = true;
				if (!ActivityCompat.shouldShowRequestPermissionRationale(FullscreenActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && !firstTime) {
					canAsk = false;
				}
				boolean finalCanAsk = canAsk;
				runOnUiThread(() -> callJsFunction("phoneStateJsi", "canAskForLocationPermissionResponse", new String[] { finalCanAsk ? "btrue" : "bfalse" }));
			} else {
				runOnUiThread(() -> callJsFunction("phoneStateJsi", "canAskForLocationPermissionResponse", new String[] { "btrue" }));
			}
		}

		/**
		 * Opens this app's system settings page as a new task, which lets the user grant
		 * permissions by hand.
		 */
		@JavascriptInterface
		public void openSettings() {
			Intent i = new Intent();
			i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.fromParts("package", getPackageName(), null));
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		}

		/**
		 * Signs out only when a Google account is cached for the app.
		 */
		@JavascriptInterface
		public void doLogOutGoogle() {
			runOnUiThread(() -> {
				if (isSignedInToGoogle()) {
					performGoogleSignOut();
				}
			});
		}

		@JavascriptInterface
		public void requestFcmToken() {
			log("Angular nurode atsinaujinti FCM token.");
			runOnUiThread(() -> {
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(onCurrentToken);
			});
		}

		/**
		 * Hands the page's icon list and version for one icon type to IconDownloader.
		 */
		@JavascriptInterface
		public void iconsReceived(String type, String version, String iconPaths) {
			log("Is angular gauti ikonu pavadinimai " + type);
			Intent data = new Intent(getApplicationContext(), IconDownloader.class);
			data.putExtra("typeExtra", type);
			data.putExtra("versionExtra", version);
			data.putExtra("iconPathsExtra", iconPaths);
			data.setAction("result");
			log("Start ikonu downloaderi");
			IconDownloader.Start(data, getApplicationContext());
		}

		/**
		 * Offers a queue token so the translation hand-off does not wait for a load signal that
		 * came earlier. offer does nothing when a token is already queued.
		 */
		@JavascriptInterface
		public void showLanguageSelection() {
			log("Angular nurode parodyti kalbu pasirinkimo langa");
			angularLoadedWaiterQueue.offer(true);
			runOnUiThread(FullscreenActivity.this::ShowLanguageSelection);
		}

		@JavascriptInterface
		public void setDateTimeFormat(final int format) {
			log("Angular nori nustatyti datos formata");
			runOnUiThread(() -> Settings.set("date-time-format-setting", format));
		}

		/**
		 * mailto links open only when some app handles SENDTO. Every other URL goes straight to
		 * ACTION_VIEW.
		 */
		@JavascriptInterface
		public void openExternalUrl(String url) {
			final PackageManager packageManager = getApplicationContext().getPackageManager();
			if (packageManager == null) return;
			if (url.startsWith("mailto:")) {
				Intent mailto = new Intent(Intent.ACTION_SENDTO);
				mailto.setData(Uri.parse(url));
				if (mailto.resolveActivity(packageManager) != null) {
					startActivity(mailto);
				}
			} else {
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browser);
			}
		}

		@JavascriptInterface
		public void languageUpdated(String langK) {
			log("Angular siuncia zinia, kad pasikeite kalba i " + langK);
			Settings.set("currently-selected-language", langK);
			Intent i = new Intent(getApplicationContext(), UpdateTranslations.class);
			i.setAction("update");
			UpdateTranslations.Start(i, getApplicationContext());
		}

		@JavascriptInterface
		public void openVideo(String address, String alias, int[] ids, String[] names, int systemId) {
			runOnUiThread(() -> runVideoPlayer(address, alias, ids, names, systemId));
		}

		/**
		 * Shows native pickers; the chosen values come back through timeJsi.onSetTime.
		 */
		@JavascriptInterface
		public void retrieveDateTime(final boolean date, final boolean time) {
			log("Angular nori gauti data bei laika");
			runOnUiThread(() -> getDateTime(date, time));
		}

		@JavascriptInterface
		public void logNatively(String text) {
			log(text);
		}

		/**
		 * Stored for connectWebSocket, which uses it as the socket host instead of the default.
		 * RequestFactory.RenewService runs after the write.
		 */
		@JavascriptInterface
		public void setRegion(String regionBackendUrl) {
			log("Gautas regiono backend url");
			SharedPreferences settings = Settings.get();
			settings.edit().putString("region-backend-url-setting", regionBackendUrl).apply();
			RequestFactory.RenewService();
		}

		@JavascriptInterface
		public void onBack() {
		}

		/**
		 * Starts the permission chain: fine location, then change Wi-Fi state, then network state.
		 * Each step that holds its grant calls the next, and the last one, startWifi, begins
		 * scanning.
		 */
		@JavascriptInterface
		public void startWifiDiscovery() {
			log("Gauta uzklausa pradeti wifi skenavima.");
			FullscreenActivity.this.runOnUiThread(FullscreenActivity.this::getFineLocationPermission);
		}

		@JavascriptInterface
		public void stopWifiDiscovery() {
			runOnUiThread(FullscreenActivity.this::stopWifi);
		}

		/**
		 * Returns JSON such as {"mobile_data":true}. A failure leaves an empty object.
		 */
		@JavascriptInterface
		public String getNetworkStatus() {
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("mobile_data", checkIsMobileDataOn());
			} catch (Exception e) {
				log(e.getMessage());
			}
			return jObj.toString();
		}

		/**
		 * Returns the list from the previous scan at once and starts a new scan for the next call,
		 * so the page has to poll. ERR means discovery has not started or no scan has finished
		 * yet.
		 */
		@JavascriptInterface
		public String getCurrentListOfWifiNetworks() {
			String temp = wifiNetworksToString();
			runOnUiThread(() -> {
				log("Gauta uzklausa grazinti wifi rysiu sarasa. Pradedamas skenavimas...");
				if (wifiManager != null) {
					boolean result = wifiManager.startScan();
					log("Skenavimas startuotas sekmingai? " + (result ? "Taip" : "Ne"));
					if (!result) wifiScanBad();
				} else {
					log("Dar negavom visu teisiu?");
				}
			});
			return temp;
		}

		/**
		 * Begins a registration run. It stores the device and home credentials, resets every
		 * counter, records the current SSID so it can be rejoined, and then starts
		 * saveWifiSettings in SEND_SETTINGS.
		 */
		@JavascriptInterface
		public void connectToDevice(String deviceSsid, String clientName, String clientPass) {
			runOnUiThread(() -> {
				wifiDevice = deviceSsid;
				wifiSsid = clientName;
				wifiPass = clientPass;

				deviceWifiStatusCheckCounter = 0;
				wifiRegistrationStep = Constants.WifiSteps.SEND_SETTINGS;
				log("PATI PRADZIA jungimosi prie wifi modulio | 20200123");
				failedTcpConnectCount = 0;
				failedSettingsAckCount = 0;
				failedWriteCount = 0;
				failedWifiSwitchCount = 0;
				wifiBeforeOperations = "";
				deviceMac = "";

				if (wifiManager != null) {
					try {
						WifiInfo theInfo = wifiManager.getConnectionInfo();
						if (theInfo != null) {
							// getSSID returns the name in double quotes, and the regex strips one
							// enclosing pair. The platform's unknown-SSID placeholder is treated
							// as no network.
							wifiBeforeOperations = theInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
							if (wifiBeforeOperations.contentEquals("<unknown ssid>")) {
								log("0 Nezinomas tinklas.");
								wifiBeforeOperations = "";
							} else {
								log("0 Wifi tinklas pries vykdant operacijas. " + wifiBeforeOperations);
							}
						} else {
							log("0 Nera prijungto wifi tinklo.");
						}
					} catch (Exception e) {
						log("0 Ivyko klaida bandant sužinoti esamą SSID");
					}
				}

				saveWifiSettings();

			});
		}

		/**
		 * The page's answer to onCheckDeviceOnline. In GET_STATUS, an offline device makes the app
		 * rejoin the device network, while an online one ends the run and heads home. In
		 * CHECK_CONNECTION, an offline device is checked again every 5 seconds until the 80-second
		 * deadline passes.
		 */
		@JavascriptInterface
		public void onDeviceConnection(final boolean connected) {
			runOnUiThread(() -> {
				log("Gautas atsakymas apie modulio bukle Proteguse " + (connected ? "ONLINE" : "OFFLINE"));
				if (!connected && wifiRegistrationStep == Constants.WifiSteps.GET_STATUS) {
					connectToWifi(wifiDevice);
				} else if (connected && wifiRegistrationStep == Constants.WifiSteps.GET_STATUS) {
					callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sOKconnected"});
					wifiRegistrationStep = Constants.WifiSteps.RETURN;
					forgetDeviceWifi();

					if (!wifiBeforeOperations.isEmpty()) {
						connectToWifi(wifiBeforeOperations);
					} else {
						connectToWifi(wifiSsid);
					}
				} else if (wifiRegistrationStep == Constants.WifiSteps.CHECK_CONNECTION) {
					if (connected) {
						callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sOKconnected" });
						callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sOKfinished" });
					} else {
						// Clearing the deadline makes this not_in_cloud report fire for the run
						// that reached it.
						if (deadlineForDeviceToConnectToCloud != null && new Date().after(deadlineForDeviceToConnectToCloud)) {
							deadlineForDeviceToConnectToCloud = null;
							callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRnot_in_cloud" });
						} else {
							// The 5-second wait and the up-to-120-second internet wait in
							// checkIfDeviceConnected are kept off the UI thread.
							new Thread(() -> {
								connectionCheckCount++;
								try {
									Thread.sleep(5000);
								} catch (Exception err) {
								}
								checkIfDeviceConnected();
							}).start();
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void onQrAccepted() {
			runOnUiThread(FullscreenActivity.this::qrCodeAccepted);
		}

		/**
		 * Exposes the activity's notification check, which from Android 10 also counts paused
		 * notifications as disabled.
		 */
		@JavascriptInterface
		public boolean areNotificationsEnabled() {
			return FullscreenActivity.this.areNotificationsEnabled();
		}

		/**
		 * Uses a one-shot effect at default amplitude from Android 8, and the older duration call
		 * before that.
		 */
		@JavascriptInterface
		public void doVibrate(final int milliseconds) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				v.vibrate(milliseconds);
			}
		}

		/**
		 * Returns the long version code from Android 9 and the int one before that, or -1 when the
		 * package lookup fails.
		 */
		@JavascriptInterface
		public long getAppVersionCode() {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				long vc = -1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					vc = pInfo.getLongVersionCode();
				} else {
					vc = pInfo.versionCode;
				}
				return vc;
			} catch (PackageManager.NameNotFoundException e) {
			}
			return -1;
		}

		@JavascriptInterface
		public String getAppVersionName() {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				return pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		/**
		 * Requests a fresh high-accuracy fix and hands it to the SendCoordinates worker with the
		 * type, system and area IDs. Nothing is sent without the location grant or when the fix
		 * comes back null.
		 */
		@JavascriptInterface
		@SuppressLint("MissingPermission")
		public void sendCoordinates(int type, final int systemId, final int areaId) {
			fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(FullscreenActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
						.addOnSuccessListener(FullscreenActivity.this, location -> {
					if (location != null) {
						OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SendCoordinates.class)
								.setInputData(new Data.Builder()
										.putInt("type", type)
										.putDouble("lastLocationLatitude", location.getLatitude())
										.putDouble("lastLocationLongitude", location.getLongitude())
										.putInt("areaIdExtra", areaId)
										.putInt("systemId", systemId)
										.build())
								.build();
						WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
					}
				});
			}
		}

		/**
		 * With both navigation apps installed, a chooser dialog lists them. With one installed it
		 * opens directly, and with none a toast is shown. The click handler matches the chosen
		 * label text, so the option strings and case labels must stay identical.
		 */
		@JavascriptInterface
		public void openMapProvider(final String latitude, final String longitude, final String address) {
			runOnUiThread(() -> {
				boolean isGoogleMapsInstalled = isAppInstalled(getApplicationContext(), "com.google.android.apps.maps");
				boolean isWazeInstalled = isAppInstalled(getApplicationContext(), "com.waze");

				if (!isGoogleMapsInstalled && !isWazeInstalled) {
					Toast.makeText(getApplicationContext(), "Neither Google Maps nor Waze is installed", Toast.LENGTH_SHORT).show();
					return;
				}

				String[] options = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
				builder.setTitle(Settings.getTranslation("mobileapp.titles.chooseNavigationApp"));
				if (isGoogleMapsInstalled && isWazeInstalled) {
					options = new String[] { "Google Maps", "Waze" };
				} else if (isGoogleMapsInstalled) {
					openGoogleMaps(getApplicationContext(), latitude, longitude, address);
				} else {
					openWaze(getApplicationContext(), latitude, longitude);
				}

				if (options == null) return;
				final String[] finalOptions = options;

				builder.setItems(options, (dialog, which) -> {
					switch (finalOptions[which]) {
						case "Waze":
							openWaze(getApplicationContext(), latitude, longitude);
							break;
						case "Google Maps":
							openGoogleMaps(getApplicationContext(), latitude, longitude, address);
							break;
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			});
		}

		/**
		 * Builds a permission report for the page. It runs on the bridge thread, where Tasks.await
		 * may block until the last known location resolves. A failure or a null location leaves
		 * latitude and longitude as Failed.
		 */
		@JavascriptInterface
		public void getCurrentPermissions() {
			boolean notificationsGranted = FullscreenActivity.this.areNotificationsEnabled();
			boolean notificationsPaused = false;

			// Paused notifications are checked only when notifications already count as disabled,
			// because areNotificationsEnabled folds paused into disabled from Android 10.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !notificationsGranted) {
				NotificationManager notificationManager = getSystemService(NotificationManager.class);
				notificationsPaused =notificationManager.areNotificationsPaused();
			}

			boolean gotLocationPermission = ContextCompat.checkSelfPermission(FullscreenActivity.this.getApplicationContext(), permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			boolean changeWifiStateGranted = ContextCompat.checkSelfPermission(FullscreenActivity.this.getApplicationContext(), permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
			boolean accessNetworkStateGranted = ContextCompat.checkSelfPermission(FullscreenActivity.this.getApplicationContext(), permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
			boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(FullscreenActivity.this.getApplicationContext(), permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

			String latitude = "Failed";
			String longitude = "Failed";
			if (gotLocationPermission) {
				@SuppressLint("MissingPermission") FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(FullscreenActivity.this.getApplicationContext());
				Location location = null;
				try {
					location = Tasks.await(fusedLocationClient.getLastLocation());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (location != null) {
					latitude = String.valueOf(location.getLatitude());
					longitude = String.valueOf(location.getLongitude());
				}
			}

			JSONObject permissionsJson = new JSONObject();
			try {
				permissionsJson.put("notificationsGranted", notificationsGranted ? "Granted" : "Denied");
				permissionsJson.put("notificationsPaused", notificationsPaused ? "Paused" : "Not paused");
				permissionsJson.put("accessFineLocationGranted", gotLocationPermission ? "Granted" : "Denied");
				permissionsJson.put("changeWifiStateGranted", changeWifiStateGranted ? "Granted" : "Denied");
				permissionsJson.put("accessNetworkStateGranted", accessNetworkStateGranted ? "Granted" : "Denied");
				permissionsJson.put("cameraPermissionGranted", cameraPermissionGranted ? "Granted" : "Denied");
				permissionsJson.put("latitude", latitude);
				permissionsJson.put("longitude", longitude);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON goes with the o prefix, so the page receives an object literal rather than
			// a string.
			callJsFunction("phoneStateJsi", "currentPermissionsResponse", new String[] {"o" + permissionsJson.toString() });
		}
	}

	/**
	 * Dispatches the general action by its subAction extra. Log lines go to doLog. FCM tokens go
	 * to phoneStateJsi.setFcmToken together with the device ANDROID_ID and app version. Tokens
	 * that arrive before the page loads are dropped, but loaded() fetches the token again.
	 */
	private class generalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (!action.contentEquals("lt.lanlelin.protegus2.general")) {
				return;
			}

			String subObjectKey = intent.getStringExtra("subAction");
			if (subObjectKey == null) {
				return;
			}

			if (subObjectKey.contentEquals("logSubAction")) {
				doLog(intent.getStringExtra("tagExtra"), intent.getStringExtra("messageExtra"));
			} else if (subObjectKey.contentEquals("fcmTokenSubAction")) {
				runOnUiThread(() -> {
					log("Gautas naujas FCM token, reik perduot i Angular");
					if (!angularLoaded) {
						log("Angular dar neuzsikrove. Tai kol kas neperduodam FCM token.");
						return;
					}
					callJsFunction("phoneStateJsi", "setFcmToken", new String[] { "s" + intent.getStringExtra("fcmTokenExtra"), "s" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), "s" + Constants.APP_VERSION });
				});
			}
		}
	}

	/**
	 * Receives GetTranslations results. Any result, failures included, marks the download
	 * complete. A good result is stored, the matching row's label is restored from its content
	 * description, and if the user already confirmed that language the hand-off starts.
	 */
	private class TranslationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (!action.contentEquals("lt.lanlelin.protegus2.translationResult")) {
				return;
			}

			log("Gautas atsakymas is translations");
			String data = intent.getStringExtra("data");
			String lang = intent.getStringExtra("lang");
			languageCompletedDownloading = true;
			if (lang == null || data == null || data.contentEquals("fail")) {
				log("Nepavyko nuskaityti kalbu");
				return;
			}
			languageData = data;
			languageVersion = intent.getStringExtra("version");
			log("Gauti vertimai kalbai: " + languageVersion);

			LinearLayout container = findViewById(R.id.language_list_container);
			for (int i = 0; i < container.getChildCount(); i++) {
				View child = container.getChildAt(i);
				// ShowLanguageList tags every row with its code, so each child has a tag to
				// compare.
				if (((String) child.getTag(R.id.language_name_id)).contentEquals(lang)) {
					TextView subCode = child.findViewById(R.id.lang_sub_code);
					TextView txtName = child.findViewById(R.id.lang_text);
					txtName.setText(subCode.getContentDescription());
					break;
				}
			}

			if (languageConfirmed && lang.contentEquals(languageCode)) {
				log("Kalba patvirtinta, todel nieko nelaukiam ir perduodam zinia.");
				NotifyAboutLanguage();
			}
		}
	}

	/**
	 * Unsubscribes from translation results, then runs the rest on a worker thread. It waits for
	 * the page's load token, escapes quotes in each translation value, and passes the map, version
	 * and code to languageJsi. The picker is hidden about 250 ms later.
	 */
	private void NotifyAboutLanguage() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		Thread thr = new Thread(() -> {
			log("Laukiam kol angular pasakys, kad baige krautis.");
			try {
				// Blocks until loaded() or showLanguageSelection() supplies a token. The token is
				// consumed, so each hand-off needs its own.
				angularLoadedWaiterQueue.take();
			} catch (InterruptedException e) {
			}
			log("Lyg ir baige krautis. Perduodam jam vertimus kuriuos turim.");


			try {
				JSONObject jObject = new JSONObject(languageData);
				JSONObject jParams = new JSONObject();

				Iterator<String> iterator = jObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();

					String value = jObject.getString(key);

					// For example, the value It's "on" becomes It&apos;s &quot;on&quot;.
					// callJsFunction then also escapes backslashes, single quotes and line breaks.
					value = value.replaceAll("'", "&apos;");
					value = value.replaceAll("\"", "&quot;");
					jParams.put(key, value);
				}
				// If parsing fails, the raw data is passed on unchanged.
				languageData = jParams.toString();
			} catch (Exception e) {
				log("Nepavyko apdoroti Json objekto.");
			}

			runOnUiThread(() -> {
				callJsFunction("languageJsi", "applyLanguage", new String[] { "s" + languageData, "s" + languageVersion, "s" + languageCode });
				callJsFunction("languageJsi", "finishApplyingLanguage", new String[] {});
			});
			log("trumpa pauze ir slepiam kalbu langa");
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
			runOnUiThread(() -> {
				RelativeLayout theLangContainer = findViewById(R.id.lang_container);
				theLangContainer.setVisibility(View.INVISIBLE);
			});
		});
		thr.start();
	}

	/**
	 * Buffer for the page's streamed log, created anew at line index 0 by onDownloadLog.
	 */
	private StringBuilder logFile;

	/**
	 * Picks the URL to load and hands it to CheckConnection, whose result arrives at
	 * CheckConnectionReceiver.
	 */
	private void checkIntent(Intent intent) {
		String url = "";

		// Without an explicit path extra, active notifications are searched for one carrying a
		// non-empty path extra. On Android 12+ only notifications whose content intent opens an
		// activity qualify. The first match wins.
		if (!intent.hasExtra("path")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
				for (StatusBarNotification sbn : notifications) {
					if (sbn.getNotification().contentIntent != null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							if (sbn.getNotification().contentIntent.isActivity()) {
								url = sbn.getNotification().extras.getString("path", "");
								if (!url.contentEquals("")) break;
							}
						} else {
							url = sbn.getNotification().extras.getString("path", "");
							if (!url.contentEquals("")) break;
						}
					}
				}
			}
		}

		Intent checkConnection = new Intent(getApplicationContext(), CheckConnection.class);
		// If neither source gave a path, a deep-link URI is mapped onto the front end; otherwise
		// the front-end base loads.
		if (url.contentEquals("") && !intent.hasExtra("path")) {
			Uri data = intent.getData();
			if (data == null) {
				checkConnection.putExtra("urlToLoadExtra", Settings.frontendUrl());
			} else {
				checkConnection.putExtra("urlToLoadExtra", toFrontendUrl(data.toString()));
			}
		} else {
			if (url.contentEquals("")) {
				url = intent.getStringExtra("path");
			}

			// A path extra that holds null stops here without a connection check.
			if (url == null) return;

			url = toFrontendUrl(url);

			checkConnection.putExtra("urlToLoadExtra", url);
		}
		log("Paleidziamas checkConnection");
		CheckConnection.Start(checkConnection, getApplicationContext());
	}

	private String toFrontendUrl(String url) {
		String frontendUrl = Settings.frontendUrl();
		if (!url.contains(frontendUrl)) {
			Pattern pattern = Pattern.compile("(.+//.+?)/.*");
			Matcher matcher = pattern.matcher(url);
			if (matcher.find()) {
				String matchedGroup = matcher.group(1);
				if (matchedGroup != null) {
					url = url.replace(matchedGroup, frontendUrl);
				} else {
					url = frontendUrl + url;
				}
			} else {
				url = frontendUrl + url;
			}
		}
		// The contains test alone would pass a foreign URL that merely mentions the base, for
		// example in its query. The origin comparison catches that case and falls back to the
		// base.
		return isFrontendOrigin(url) ? url : frontendUrl;
	}

	/**
	 * Origins match when scheme and authority (host, port and user info) equal the base's,
	 * ignoring case. A relative URL has no scheme and fails.
	 */
	private boolean isFrontendOrigin(String url) {
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(Settings.frontendUrl());
		return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
				&& target.getEncodedAuthority() != null && target.getEncodedAuthority().equalsIgnoreCase(base.getEncodedAuthority());
	}


	/**
	 * Marks the explanation as shown before displaying it. OK opens the notification-policy access
	 * screen, and the dialog cannot be dismissed any other way.
	 */
	private void ShowDndMessage() {
		Settings.set("has-presented-dnd-message", true);
		new AlertDialog.Builder(FullscreenActivity.this)
				.setMessage(Settings.getTranslation("mobileapp.labels.criticalAlertInfo"))
				.setPositiveButton("OK", (dialog, which) -> {
					Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Starts the video preview with the stream address, the camera label, parallel arrays of PGM
	 * IDs and names, and the system ID.
	 */
	private void runVideoPlayer(String address, String alias, int[] ids, String[] names, int systemId) {
		Intent videoIntent = new Intent(getApplicationContext(), VideoPreviewActivity.class);

		videoIntent.putExtra("rtspUrl", address);
		videoIntent.putExtra("cameraName", alias);
		videoIntent.putExtra("pgmIds", ids);
		videoIntent.putExtra("pgmNames", names);
		videoIntent.putExtra("systemId", systemId);

		startActivityForResult(videoIntent, Constants.RequestCodes.RTSP_VIDEO_OPEN);
	}


	/**
	 * Date picking starts from today. When time is also requested, the time picker opens after a
	 * date is chosen. Picker months are zero-based, so month 0 is sent as 1. Unused fields are
	 * sent as 0, and the time picker starts at 00:00 in the device's 12 or 24-hour mode.
	 */
	@SuppressWarnings("deprecation")
	private void getDateTime(final boolean date, final boolean time) {
		Calendar c = Calendar.getInstance();
		final int mYear = c.get(Calendar.YEAR);
		final int mMonth = c.get(Calendar.MONTH);
		final int mDay = c.get(Calendar.DAY_OF_MONTH);

		if (date) {
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					(view, year, month, day) -> {
						if (time) {
							TimePickerDialog timePickerDialog = new TimePickerDialog(FullscreenActivity.this,
									(view1, hourOfDay, minute) -> callJsFunction("timeJsi", "onSetTime", new String[] { "n" + year, "n" + (month + 1), "n" + day, "n" + hourOfDay, "n" + minute }), 0, 0, DateFormat.is24HourFormat(FullscreenActivity.this));
							timePickerDialog.show();
						} else {
							callJsFunction("timeJsi", "onSetTime", new String[] { "n" + year, "n" + (month + 1), "n" + day, "n" + 0, "n" + 0 });
						}
					}, mYear, mMonth, mDay);
			datePickerDialog.show();
		} else if (time) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(FullscreenActivity.this,
					(view1, hourOfDay, minute) -> callJsFunction("timeJsi", "onSetTime", new String[] { "n0", "n0", "n0", "n" + hourOfDay, "n" + minute }), 0, 0, DateFormat.is24HourFormat(FullscreenActivity.this));
			timePickerDialog.show();
		}

	}

	/**
	 * Single-use: it unregisters itself, then rebuilds the picker from the server's code-to-name
	 * map without subscribing to translations again.
	 */
	private class GetLanguagesReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (!action.contentEquals("lt.lanlelin.protegus2.getLanguagesResult")) {
				return;
			}

			log("Grizo getLanguages result.");
			LocalBroadcastManager.getInstance(FullscreenActivity.this).unregisterReceiver(this);
			HashMap<String, String> langList = (HashMap<String, String>) intent.getSerializableExtra("langList");
			ShowLanguageList(langList, false);
		}
	}

	/**
	 * Tells the page it resumed. If a socket was requested, it is rebuilt from the parameters
	 * connectWebSocket saved; a live socket is disconnected first, and a new one is created with
	 * fresh listeners.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			callJsFunction("phoneStateJsi", "onResume", new String[] {});
			if (socketShouldBeConnected) {
				if (socketIsConnected) {
					disconnectSocket();
				}
				String pars = Settings.get().getString("websockParams", "");
				if (!pars.contentEquals("")) {
					SocketParams p = new Gson().fromJson(pars, SocketParams.class);
					connectWebSocket(p);
				}
			}
		}
	}

	/**
	 * Removes the two receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(checkConnectionReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(theGeneralReceiver);
		super.onDestroy();
	}

	/**
	 * Tells the page it is being suspended.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			callJsFunction("phoneStateJsi", "onSuspend", new String[] {});
		}


	}

	/**
	 * Request codes must stay distinct, because onRequestPermissionsResult and onActivityResult
	 * dispatch on them. The storage requests use code 1, which has no branch there.
	 */
	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 103;
	private static final int PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 105;
	private static final int PERMISSIONS_REQUEST_CODE_CHANGE_WIFI_STATE = 104;
	private static final int PERMISSIONS_REQUEST_CODE_FULL_SCREEN = 111;
	private static final int PERMISSIONS_REQUEST_CODE_REQUEST_LOCATION = 112;
	private static final int PERMISSIONS_REQUEST_CODE_NOTIFICATIONS = 109;
	private static final int ACTIVITY_CODE_NO_CONNECTION = 107;

	/**
	 * Only the first result is read, since every request here asks for a single permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION) {
			// A pending WebView geolocation prompt shares this request code. It is answered with
			// the grant and false for retain, so the origin's answer is not remembered.
			if (geoCallback != null) {
				geoCallback.invoke(geoOrigin, granted, false);
			}
			if (granted) {
				getFineLocationPermission();
			} else {
				callJsFunction("wifiJsi", "onWiFiResult", new String[] { "sERRpermissions" });
			}
		} else if (requestCode == PERMISSIONS_REQUEST_CODE_FULL_SCREEN) {
			if (granted) {
				// Adds the full-screen bits to the current flags instead of applying one of the
				// constant sets again.
				int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				getWindow().getDecorView().setSystemUiVisibility(flags);
			}
		} else if (requestCode == PERMISSIONS_REQUEST_CODE_REQUEST_LOCATION) {
			if (granted) {
				callJsFunction("phoneStateJsi", "locationPermissionGranted", new String[] {});
			}
		} else if (requestCode == PERMISSIONS_REQUEST_CODE_NOTIFICATIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && granted) {
			log("Gautas leidimas rodyti pranešimus");
			ShowDndMessage();
		}
	}

	/**
	 * First link of the discovery permission chain. A grant at the prompt comes back through
	 * onRequestPermissionsResult, which calls this again, and a denial reports ERRpermissions to
	 * wifiJsi.
	 */
	private void getFineLocationPermission() {
		log("Tikrinamas leidimas ACCESS_FINE_LOCATION");
		boolean gotThePermission = ContextCompat.checkSelfPermission(getApplicationContext(), permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!gotThePermission) {
			log("Leidimo nera - prasoma.");
			ActivityCompat.requestPermissions(this, new String[] { permission.ACCESS_FINE_LOCATION }, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
		} else {
			log("Leidimas yra.");
			getWifiChangePermission();
		}
	}

	/**
	 * Second link: once CHANGE_WIFI_STATE is held, it moves on to the network-state check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void getWifiChangePermission() {
		log("Tikrinamas leidimas CHANGE_WIFI_STATE");
		boolean gotThePermission = ContextCompat.checkSelfPermission(getApplicationContext(), permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
		if (!gotThePermission) {
			log("Leidimo nera - prasoma");
			ActivityCompat.requestPermissions(this, new String[] { permission.CHANGE_WIFI_STATE }, PERMISSIONS_REQUEST_CODE_CHANGE_WIFI_STATE);
		} else {
			log("Leidimas yra.");
			getAccessNetworkStatePermission();
		}
	}

	/**
	 * Last link: once ACCESS_NETWORK_STATE is held, scanning starts.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void getAccessNetworkStatePermission() {
		log("Tikrinamas leidimas ACCESS_NETWORK_STATE");
		boolean gotThePermission = ContextCompat.checkSelfPermission(getApplicationContext(), permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
		if (!gotThePermission) {
			log("Leidimo nera - prasoma");
			ActivityCompat.requestPermissions(this, new String[] { permission.ACCESS_NETWORK_STATE }, PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE);
		} else {
			log("Leidimas yra.");
			startWifi();
		}
	}

	/**
	 * Checks all three grants again, gets the WifiManager, registers wifiReceiver on the
	 * application context and starts a scan. If the platform refuses the scan and startScan
	 * returns false, wifiScanBad handles it.
	 */
	private void startWifi() {
		log("Pradedama WiFi startavimo procedura.");
		if (ContextCompat.checkSelfPermission(getApplicationContext(), permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			log("Ner leidimo ACCESS_FINE_LOCATION");
			new AlertDialog.Builder(getApplicationContext()).setMessage("fine location is bad").show();
			return;
		}

		if (ContextCompat.checkSelfPermission(getApplicationContext(), permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			log("Ner leidimo CHANGE_WIFI_STATE");
			new AlertDialog.Builder(getApplicationContext()).setMessage("wifi state is bad").show();
			return;
		}

		if (ContextCompat.checkSelfPermission(getApplicationContext(), permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			log("Ner leidimo ACCESS_NETWORK_STATE");
			new AlertDialog.Builder(getApplicationContext()).setMessage("access network is bad").show();
			return;
		}

		log("Gaunamas WifiManager");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			log("WifiManager nerastas. NULL");
			new AlertDialog.Builder(getApplicationContext()).setMessage("wifi manager is null").show();
			return;
		}
		log("OK");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered on the application context, so stopWifi has to unregister it from that same
		// context.
		getApplicationContext().registerReceiver(wifiReceiver, intentFilter);
		log("Pradedamas skenavimas.");
		boolean success = wifiManager.startScan();
		log("Skenavimo paleidimas sekmingas? " + (success ? "Taip" : "Ne"));
		if (!success) {
			wifiScanBad();
		}
	}

	/**
	 * Failed or stale scans lead to the location-services check, which prompts the user when
	 * location is off.
	 */
	private void wifiScanBad() {
		log("Vykdoma procedura po nesekmingo skenavimo");

		checkForLocationServiceState();
	}

	/**
	 * Reads the new results into currentWifiNetworks for the page's next poll. An empty list
	 * triggers the location-services check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void wifiScanOk() {
		log("Wifi skenavimas pavyko. Kazkas grizo is wifimanager.");
		if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		currentWifiNetworks = wifiManager.getScanResults();
		log("Rasta " + currentWifiNetworks.size() + " wifi tinklu");
		if (currentWifiNetworks.isEmpty()) {
			checkForLocationServiceState();
		} else {
			JSONArray jArray = new JSONArray();
			for (int i = 0; i < currentWifiNetworks.size(); i++) {
				ScanResult scanResult = currentWifiNetworks.get(i);
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("ssid", scanResult.SSID);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						// Normalises the bar count to 1 through 5. A level of 2 on a 4-step scale
						// gives round(2/4*4)+1 = 3. The older API asks directly for 5 steps, 0 to
						// 4, plus one.
						jObj.put("level", Math.round((float) wifiManager.calculateSignalLevel(scanResult.level) / wifiManager.getMaxSignalLevel() * 4) + 1);
					} else {
						jObj.put("level", WifiManager.calculateSignalLevel(scanResult.level, 5) + 1);
					}

					jObj.put("Hz", scanResult.frequency);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						jObj.put("Hz0", scanResult.centerFreq0);
					}
					jArray.put(jObj);
				} catch (Exception e) {
				}
			}
			log(jArray.toString());
		}
	}

	/**
	 * Reads the system location mode. A missing setting leaves 0, which equals LOCATION_MODE_OFF
	 * and counts as off. When location is off, one dialog explains it and OK opens the location
	 * settings; either button clears locationAlert.
	 */
	void checkForLocationServiceState() {
		int locationMode = 0;

		try {
			locationMode = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);

		} catch (android.provider.Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		boolean locationIsOff = locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF;
		log("API >= 19. Location mode: " + (locationIsOff ? "Isjungta" : "Ijungta"));

		if (locationIsOff) {
			log("Taigi seknavimas nepavyko, nes neijungtas location services.");
			if (locationAlert == null) {
				log("Rodom vartotojui pranesima apie tai.");
				(locationAlert = new AlertDialog.Builder(this)
						.setTitle(Settings.getTranslation("mobileapp.titles.locationServiceOffTitle"))
						.setMessage(Settings.getTranslation("mobileapp.titles.locationServiceOffText"))
						.setPositiveButton("OK", (dialog, whichButton) -> {
							locationAlert = null;
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						})
						.setNegativeButton(Settings.getTranslation("general.cancel"), (dialog, whichButton) -> locationAlert = null))
						.show();
			}
		}
	}

	/**
	 * Unregisters the scan receiver. The exception thrown when it was never registered is ignored,
	 * so repeated stops do no harm.
	 */
	private void stopWifi() {
		try {
			log("Stabdomas wifi funkcionalas.");
			getApplicationContext().unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
	}




	/**
	 * No SIM means false. Otherwise the hidden getMobileDataEnabled is called by reflection on the
	 * connectivity manager's class, and failures are logged and treated as false. From Android 8,
	 * with network-state access, TelephonyManager.isDataEnabled is ORed in.
	 */
	private boolean checkIsMobileDataOn() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			return false;
		}

		ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		try {
			Class<?> iConnectivityManagerClass = Class.forName(conn.getClass().getName());
			Method method = iConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);

			Object val = method.invoke(conn);
			if (val != null) {
				result = (Boolean) val;
			} else {
				doLog("IsMobileDataOn", "Nepavyko iškviesti metodo, gavom null");
			}
		} catch (Exception e) {
			doLog("IsMobileDataOn", e.getMessage());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(getApplicationContext(), permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			result = telephonyManager.isDataEnabled() || result;
		}

		return result;
	}

	/**
	 * Returns one of three things: ERR when discovery has not started or no scan has completed, an
	 * empty string when the scan found nothing, or otherwise a JSON array of ssid and level
	 * objects.
	 */
	private String wifiNetworksToString() {
		if (wifiManager == null) {
			return "ERR";
		} else if (currentWifiNetworks == null) {
			return "ERR";
		} else if (currentWifiNetworks.size() > 0) {
			JSONArray jArray = new JSONArray();


			for (int i = 0; i < currentWifiNetworks.size(); i++) {
				ScanResult scanResult = currentWifiNetworks.get(i);
				// Keeps networks at or below 5000 MHz, the 2.4 GHz band, so 2437 passes and 5180
				// is dropped. centerFreq0 is 0 for 20 MHz channels, so those pass too.
				if (scanResult.frequency <= 5000 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || scanResult.centerFreq0 <= 5000)) {
					JSONObject jObj = new JSONObject();
					try {
						jObj.put("ssid", scanResult.SSID);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							jObj.put("level", Math.round((float) wifiManager.calculateSignalLevel(scanResult.level) / wifiManager.getMaxSignalLevel() * 4) + 1);
						} else {
							jObj.put("level", WifiManager.calculateSignalLevel(scanResult.level, 5) + 1);
						}

						jArray.put(jObj);
					} catch (Exception e) {
					}
				}
			}
			String networksJson = jArray.toString();
			doLog("WiFi", networksJson);
			return networksJson;
		} else {
			return "";
		}
	}

	/**
	 * Runs one attempt on a new thread. On the device network it opens TCP, writes the home
	 * credentials, reads the MAC reply and heads home. Off that network it switches over, and the
	 * OK from WaitForWifi calls this method again. A retry calls this method anew on a fresh
	 * thread while the current thread returns.
	 */
	public void saveWifiSettings() {


		checkForLocationServiceState();
		wifiSettingsSaveThread = new Thread(() -> {
			log("1 SAVE");
			connectionCheckCount = 0;
			if (wifiConnectedTo(wifiDevice)) {
				boolean setSuccess = false;
				if (tcpConnectionFailed()) {
					// Counts 0, 1 and 2 each allow a retry. The fourth failed connect reports
					// device_connected, and the run still heads home with setSuccess false.
					if (failedTcpConnectCount <= 2) {
						failedTcpConnectCount++;
						log("1 TCP jungimosi klaidu kiekis " + failedTcpConnectCount);
						saveWifiSettings();
						return;
					} else {
						setSuccess = false;
						callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRdevice_connected" });
					}

				} else {
					boolean settingsWritten = false;
					try {
						// The SSID is sent both raw and as lowercase hex of its UTF-8 bytes; 'A'
						// becomes 41.
						String hexedSsid = asHex(wifiSsid.getBytes(StandardCharsets.UTF_8));
						log("1 Rasom naujus nustatymus i moduli.");
						// Request format: a POST line ending in CRLF, then key=value pairs, each
						// ended by a bare CR. The reply is expected to start with MAC:. println
						// adds the line separator and flushes at once.
						out.println("POST\r\n" +
								"ssid-sw7i=" + wifiSsid + "\r" +
								"ssid-sw7ih=" + hexedSsid + "\r" +
								"ssid-sw7p=" + wifiPass + "\r" +
								"return-mac=1\r");
						settingsWritten = true;
					} catch (Exception e) {
						log("1 Klaida rasant nustatymus. " + e.getMessage());
						if (failedWriteCount > 2) {
							callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRwifi_saving" });
						} else {
							failedWriteCount++;
							log("1 Rasymo klaidu kiekis " + failedWriteCount);
							saveWifiSettings();
							return;
						}
					}


					if (settingsWritten) {
						log("1 Nustatymai irasyti. Laukiam atsakymo.");
						try {
							// readLine blocks for up to the 15-second socket timeout. A timeout
							// lands in the catch below and counts as an acknowledgement failure.
							String s = in.readLine();
							if (s == null) {
								log("1 Atsakymas null");
								if (failedSettingsAckCount > 2) {
									callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRwifi_saving" });
								} else {
									failedSettingsAckCount++;
									log("1 Settings ack klaidu kiekis " + failedSettingsAckCount);
									saveWifiSettings();
									return;
								}
							} else if (!s.startsWith("MAC:")) {
								log("1 Atsakyme nera MAC");
								callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRwifi_saving" });
							} else {
								// The MAC is read after the 4-character MAC: prefix: 15 characters
								// when the reply is long enough, otherwise 12. A reply shorter
								// than 16 characters throws and is counted as an acknowledgement
								// failure.
								if (s.length() >= 19) {
									deviceMac = s.substring(4, 19);
								} else {
									deviceMac = s.substring(4, 16);
								}
								log("1 Gautas MAC " + deviceMac);
								setSuccess = true;
								callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sOK" + "mac_" + deviceMac });
							}
						} catch (Exception e) {
							log("1 Klaida laukiant atsakymo. " + e.getMessage());
							log("1 Atsakymo laukimo klaidu kiekis 0");
							if (failedSettingsAckCount > 2) {
								callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRwifi_saving" });
							} else {
								failedSettingsAckCount++;
								log("1 Settings ack klaidu kiekis " + failedSettingsAckCount);
								saveWifiSettings();
								return;
							}
						}
					}
				}

				// Either way the app heads back to the user's SSID. After three acknowledgement
				// failures, RETURN_NO_CHECK skips the cloud check.
				if (setSuccess) {
					log("1 Nustatymai OK, Pradedam procedura jungtis prie savo wifi tinklo.");
					wifiRegistrationStep = Constants.WifiSteps.RETURN;
					connectToWifi(wifiSsid);
				} else {
					log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
					if (failedSettingsAckCount > 2) {
						wifiRegistrationStep = Constants.WifiSteps.RETURN_NO_CHECK;
					} else {
						wifiRegistrationStep = Constants.WifiSteps.RETURN;
					}
					connectToWifi(wifiSsid);
				}
			} else {
				log("1 Prisijungta ne prie to WIFI");
				// Allows up to five switch attempts; after that the run gives up and heads home
				// without the cloud check. The switch completes asynchronously, and its OK comes
				// back here through onWifiOperationResult.
				if (failedWifiSwitchCount >= 5) {
					log("1 5 kartus bandem pasikeisti wifi tinkla, bet taip ir nepavyko.");
					callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRdevice_connected" });
					log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
					wifiRegistrationStep = Constants.WifiSteps.RETURN_NO_CHECK;
					connectToWifi(wifiSsid);
				} else {
					failedWifiSwitchCount++;
					log("1 Wifi tinklo keitimo bandymu kiekis " + failedWifiSwitchCount);
					if (!connectToWifi(wifiDevice)) {
						log("1 Ner galimybes jungtis prie WIFI");
						callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRdevice_connected" });
					}
				}
			}
		});
		wifiSettingsSaveThread.start();
	}

	/**
	 * Compares the current SSID, which the platform reports in quotes, with the quoted name.
	 * Without a manager, or on any error, the answer is false.
	 */
	private boolean wifiConnectedTo(String ssid) {
		if (wifiManager == null) {
			return false;
		}
		try {
			WifiInfo theInfo = wifiManager.getConnectionInfo();
			if (theInfo.getSSID().contentEquals("\"" + ssid + "\"")) {
				log("Siuo metu prisijungta prie reikiamo tinklo " + ssid);
				return true;
			} else {
				log("Siuo metu prisijungta prie " + theInfo.getSSID());
				return false;
			}
		} catch (Exception e) {
			log("Klaida bandant aiskintis prie kurio wifi prisijungta. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Switches Wi-Fi to ssid and returns whether the switch could be started. The outcome arrives
	 * later as OK or ERR in onWifiOperationResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("MissingPermission")
	private boolean connectToWifi(String ssid) {
		if (wifiManager == null) {
			log("[connectToWifi] Wifi manager yra null");
			return false;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (getApplicationContext().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					log("[connectToWifi] Neturim ACCESS_FINE_LOCATION leidimo");
					return false;
				}

			}

			// Before Android 10, a saved network with the same quoted SSID is enabled. Otherwise
			// an open network is saved with a priority above all others, and this method recurses
			// so the saved entry is found and enabled. The inner call starts the wait, and its
			// result is returned directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				boolean connected = false;
				int netId;

				List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
				for (WifiConfiguration configuration : list) {
					if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
						netId = configuration.networkId;
						connected = true;
						wifiManager.enableNetwork(netId, true);
						break;
					}
				}

				if (!connected) {
					WifiConfiguration wifiConfig = new WifiConfiguration();
					wifiConfig.SSID = "\"" + ssid + "\"";
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					int priority = getMaxConfigurationPriority(wifiManager);
					wifiConfig.priority = priority + 1;
					wifiManager.setWifiEnabled(true);
					int rez = wifiManager.addNetwork(wifiConfig);
					log("[connectToWifi] add network rezultatas " + rez);
					if (rez == -1) {
						return false;
					}
					return connectToWifi(ssid);
				}
			} else {
				ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				// When returning home on Android 10+, releasing the device network request lets
				// the system fall back to its default Wi-Fi, so WaitForWifi simply reports OK.
				if ((wifiRegistrationStep == Constants.WifiSteps.RETURN || wifiRegistrationStep == Constants.WifiSteps.RETURN_NO_CHECK) && networkCallback != null) {
					log("[connectToWifi] Griztam i savo tinkla. Unregister network callback!");
					conn.unregisterNetworkCallback(networkCallback);
					WaitForWifi task = new WaitForWifi(this);
					task.execute();
					return true;
				} else {
					// Asks the system for the device's access point by SSID only, as an open
					// network. onAvailable stores the network for socket creation and starts
					// WaitForWifi. onUnavailable releases the request and clears the callback.
					WifiNetworkSpecifier network = new WifiNetworkSpecifier.Builder()
							.setSsid(ssid)
							.build();

					NetworkRequest networkRequest = new NetworkRequest.Builder()
							.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
							.setNetworkSpecifier(network)
							.build();

					networkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						@TargetApi(Build.VERSION_CODES.Q)
						public void onAvailable(Network network) {
							log("[connectToWifi] gavom, kad kazkas available.");
							networkToUse = network;
							wifiConnectedTo(ssid);
							WaitForWifi task = new WaitForWifi(FullscreenActivity.this);
							task.execute();

						}

						@Override
						@TargetApi(Build.VERSION_CODES.Q)
						public void onUnavailable() {
							log("[connectToWifi] gavom, kad dabar not available.");
							conn.unregisterNetworkCallback(this);
							networkCallback = null;
						}
					};
					log("[connectToWifi] request network.");
					conn.requestNetwork(networkRequest, networkCallback);
				}
			}
			log("Tinklas rastas, bandoma prisijungt prie jo wifi: " + ssid);
		} catch (Exception ignored) {
			return false;
		}
		// On Android 10+ the outcome arrives through the network callback instead, so the wait
		// starts here only on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			WaitForWifi task = new WaitForWifi(this);
			task.execute();
		}
		return true;
	}


	/**
	 * Returns true on failure. It closes any previous socket and pauses a second, then opens a new
	 * socket through networkToUse's socket factory, so traffic goes over the device network even
	 * when that network is not the default. If networkToUse is still null, the call throws and
	 * counts as a failure.
	 */
	private boolean tcpConnectionFailed() {
		log("Jungiames prie modulio per TCP...");
		if (sDevice != null) {
			try {
				out.close();
				in.close();
				sDevice.close();
			} catch (Exception e) {
				log("TCP_CONNECT: " + e.getMessage());
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
		try {
			sDevice = networkToUse.getSocketFactory().createSocket("192.168.12.1", 80);
			// A 15-second read timeout makes readLine throw instead of waiting forever for the
			// device.
			sDevice.setSoTimeout(15000);
		} catch (Exception e) {
			log("Nepavyko prisijungt per TCP: " + e.getMessage());
			return true;
		}

		log("Sekmingai prisijungta prie modulio.");
		try {
			// With auto-flush on, each println is sent immediately.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sDevice.getOutputStream())), true);
			in = new BufferedReader(new InputStreamReader(sDevice.getInputStream()));
			return false;
		} catch (Exception e) {
			log("Nepavyko susitvarkyti su out ir in buferiais.");
			return true;
		}
	}

	/**
	 * Lowercase hex, two characters per byte, high nibble first. Byte 0xC3 gives v = 195; 195>>>4
	 * = 12 gives 'c', and 195&0x0F = 3 gives '3'.
	 */
	@SuppressWarnings({ "StringBufferMayBeStringBuilder","unused" })
	private String asHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_CHARS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
		}



		return new String(hexChars);
	}

	/**
	 * Advances the registration state machine on the UI thread. On OK: SEND_SETTINGS writes the
	 * settings, GET_STATUS polls the status, RETURN moves to CHECK_CONNECTION with an 80-second
	 * deadline and starts polling, and RETURN_NO_CHECK finishes. On ERR, the error is reported,
	 * and SEND_SETTINGS, or GET_STATUS after 10 attempts, heads home.
	 */
	public void onWifiOperationResult(String res) {
		if (res.contentEquals("OK")) {
			if (wifiRegistrationStep == Constants.WifiSteps.SEND_SETTINGS) {
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sOKdevice_connected"});
				saveWifiSettings();
			} else if (wifiRegistrationStep == Constants.WifiSteps.GET_STATUS) {
				statusOperationFailed = false;
				getDeviceWifiStatus();
			} else if (wifiRegistrationStep == Constants.WifiSteps.RETURN) {
				wifiRegistrationStep = Constants.WifiSteps.CHECK_CONNECTION;
				deadlineForDeviceToConnectToCloud = new Date();
				// The deadline is now plus 80000 ms, and the _80 suffix tells the page the same 80
				// seconds.
				deadlineForDeviceToConnectToCloud.setTime(new Date().getTime() + 80 * 1000);
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sOKcheck_device" + "_80"});
				new Thread(this::checkIfDeviceConnected).start();
			} else if (wifiRegistrationStep == Constants.WifiSteps.RETURN_NO_CHECK) {
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sOKfinished_after_failure"});
			}
		} else if (res.contentEquals("ERR")) {
			if (wifiRegistrationStep == Constants.WifiSteps.SEND_SETTINGS) {
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sERR"});
				wifiRegistrationStep = Constants.WifiSteps.RETURN;
				connectToWifi(wifiSsid);
			} else if (wifiRegistrationStep == Constants.WifiSteps.GET_STATUS) {
				log("GET_STATUS nepavyko.");
				statusOperationFailed = true;
				if (deviceWifiStatusCheckCounter >= 10) {
					wifiRegistrationStep = Constants.WifiSteps.RETURN;
					connectToWifi(wifiSsid);
				} else {
					getDeviceWifiStatus();
				}
			} else if (wifiRegistrationStep == Constants.WifiSteps.CHECK_CONNECTION) {
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sERRlost_connection"});
			} else if (wifiRegistrationStep == Constants.WifiSteps.RETURN) {
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[]{"sERRreturn"});
			}
		}
	}

	/**
	 * Returns the highest priority among saved networks, or 0 without the location grant or
	 * without saved networks, so a new entry gets at least 1.
	 */
	private int getMaxConfigurationPriority(WifiManager wifiManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getApplicationContext().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				log("[getMaxConfigurationPriority] neturim ACCESS_FINE_LOCATION teises");
				return 0;
			}

		}

		int maxPriority = 0;
		List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
			if (wifiConfiguration.priority > maxPriority) {
				maxPriority = wifiConfiguration.priority;
			}
		}
		return maxPriority;
	}

	/**
	 * References to the latest settings and status threads. Each start replaces the reference
	 * without stopping the previous thread.
	 */
	Thread wifiSettingsSaveThread;
	Thread wifiGetStatusThread;

	/**
	 * Runs on a new thread for up to the shared 10 attempts. Each attempt confirms the device
	 * network, reconnects TCP, sends return-status=1 and reads a Status: line of comma-separated
	 * flags. It sleeps 5 seconds between attempts until both wifi=1 and protegus=1 have been seen.
	 * Then it reports, forgets the device network and rejoins the previous or home network.
	 */
	private void getDeviceWifiStatus() {
		wifiGetStatusThread = new Thread(() -> {
			boolean wifiConnectSuccess = false;
			boolean protegusConnectSuccess = false;
			while (deviceWifiStatusCheckCounter < 10) {
				log("2 STATUS i:" + deviceWifiStatusCheckCounter);
				// Leaving the device network ends the loop early and hands over to the online
				// check instead of reporting a status.
				if (!wifiConnectedTo(wifiDevice)) {
					log("2 WIFI ne ten prisijunges.");
					checkIfDeviceConnected();
					return;
				}
				try {
					if (!tcpConnectionFailed()) {
						log("2 Siunciam status uzklausa");
						this.out.println("POST\r\nreturn-status=1\r");
						log("2 Laukiam status atsakymo");
						String s = this.in.readLine();
						log("2 Gavom status atsakyma " + s);

						if (s != null && s.startsWith("Status:")) {
							// For example, Status:wifi=1,protegus=0, splits into wifi=1,
							// protegus=0 and an empty string, and only wifi=1 sets a flag. The
							// flags are never cleared, so they may come from different attempts.
							String[] statusFlags = s.substring(7).split(",");
							for (String flag : statusFlags) {
								if (!flag.contentEquals("")) {
									if (flag.contentEquals("wifi=1")) {
										wifiConnectSuccess = true;
									} else if (flag.contentEquals("protegus=1")) {
										protegusConnectSuccess = true;
									}
								}
							}
						}
						if (wifiConnectSuccess && protegusConnectSuccess) {
							break;
						} else {
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
							}
						}
					}
					deviceWifiStatusCheckCounter++;
				} catch (Exception e) {
					log("2 Kazkas nepavyko " + e.getMessage());
					deviceWifiStatusCheckCounter++;
					try {
						Thread.sleep(5000);
					} catch (Exception ignored1) {
					}
				}
			}

			if (wifiConnectSuccess && protegusConnectSuccess) {
				statusOperationFailed = false;
				log("2 STATUS: Viskas OK");
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sOKconnected" });
			} else if (!wifiConnectSuccess) {
				log("2 STATUS: Neprisijungta prie wifi");
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRconnected_wifi" });
			} else {
				log("2 STATUS: Neprisijungta prie protegus");
				callJsFunction("wifiJsi", "onWiFiDeviceConnect", new String[] { "sERRconnected_protegus" });
			}

			log("2 Dabar jau galima grizt i savo tinkla");
			wifiRegistrationStep = Constants.WifiSteps.RETURN;

			forgetDeviceWifi();
			if (!wifiBeforeOperations.isEmpty()) {
				connectToWifi(wifiBeforeOperations);
			} else {
				connectToWifi(wifiSsid);
			}
		});
		wifiGetStatusThread.start();
	}

	/**
	 * Blocks while it pings once a second, up to 120 tries, until the phone itself reaches the
	 * internet. Then it asks the page through onCheckDeviceOnline, passing the MAC, whether the
	 * device is online, whatever the ping result was. It has to run off the UI thread.
	 */
	public void checkIfDeviceConnected() {
		int counter = 0;
		boolean connected = false;
		while (counter < 120 && !connected) {
			counter++;
			try {
				connected = isConnectedToInternet();
				log("Online? " + (connected ? "YES" : "NO"));
				Thread.sleep(1000);
			} catch (Exception e) {
				break;
			}
		}

		log("Siunciam uzklausa IS_CONNECTED. Android -> Angular");
		callJsFunction("wifiJsi", "onCheckDeviceOnline", new String[] { "s" + deviceMac });

	}

	/**
	 * Deletes the first saved network whose quoted SSID equals the device's. With no manager or no
	 * location grant, nothing is removed.
	 */
	private void forgetDeviceWifi() {
		if (wifiManager == null)
			return;

		log("Pradedama procedura pamirsti irenginio wifi tinklui.");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (getApplicationContext().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}

			for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
				if (configuration.SSID != null && configuration.SSID.equals("\"" + wifiDevice + "\"")) {
					wifiManager.removeNetwork(configuration.networkId);
					log("Pasalinta sekmingai.");
					break;
				}
			}

		} catch (Exception e) {
			log(e.getMessage());
		}
	}

	/**
	 * Runs one ping to a fixed public host and waits for it to finish. Exit status 0 means a reply
	 * came. Failing to start the process, or being interrupted, counts as offline.
	 */
	public boolean isConnectedToInternet() {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
			int exitValue = ipProcess.waitFor();
			return (exitValue == 0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A new notification tap or link while the activity is alive goes through the same URL
	 * selection and connection check.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		checkIntent(intent);
	}

	/**
	 * Receives the connectivity check's result. On failure the page is blanked, this receiver is
	 * unregistered and the no-connection screen starts for a result; onActivityResult registers
	 * the receiver again and retries. On success the URL loads only when nothing is loaded yet,
	 * with every 'api.' substring removed.
	 */
	private class CheckConnectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (!action.contentEquals("lt.lanlelin.protegus2.checkConnectionResult")) {
				return;
			}

			log("Grizo checkConnection result.");

			boolean success = intent.getBooleanExtra("success", false);
			String url = intent.getStringExtra("urlToLoadExtra");
			if (!success) {
				log("Nera rysio");
				webView.loadUrl("about:blank");
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(checkConnectionReceiver);
				String err = intent.getStringExtra("error");
				Intent conIntent = new Intent(getApplicationContext(), NoConnectionActivity.class);

				conIntent.putExtra("error", err);
				conIntent.putExtra("urlToLoadExtra", url);

				conIntent.setAction("error");
				startActivityForResult(conIntent, ACTIVITY_CODE_NO_CONNECTION);
			} else {
				log("Rysys yra, kraunam : " + url);
				String urlNow = webView.getUrl();
				if (urlNow == null || urlNow.contentEquals("about:blank")) {
					webView.loadUrl(url.replace("api.", ""));
				}
			}
		}
	}

	/**
	 * Pending WebView geolocation prompt, answered in onRequestPermissionsResult under the
	 * fine-location request code.
	 */
	public GeolocationPermissions.Callback geoCallback;
	public String geoOrigin;

	/**
	 * Turns WebView downloads into DownloadManager requests that save to the public Downloads
	 * folder. Each request carries the page's cookies and user agent, so the server sees the same
	 * session as the page.
	 */
	private final DownloadListener downloadListener = new DownloadListener() {
		// Shared completion receiver. It unregisters itself at the first completion broadcast it
		// sees, then shows the finished toast.
		final BroadcastReceiver onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				getApplicationContext().unregisterReceiver(this);
				Toast.makeText(getApplicationContext(), Settings.getTranslation("general.download.finished"), Toast.LENGTH_SHORT).show();
			}
		};

		// Between Android 6 and 12, a missing storage grant starts a request and returns without
		// queueing anything.
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

			// From Android 13 the storage permission is never granted, and DownloadManager needs none.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				Context ctx = getApplicationContext();
				if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
					return;
				}
			}

			String fileName = "";
			// Takes the quoted filename from Content-Disposition, and the greedy group runs to the
			// last quote. Without a match, the file name and title stay empty.
			Pattern pattern = Pattern.compile("filename=\"(.+)\"");
			Matcher matcher = pattern.matcher(contentDisposition);
			if (matcher.find()) {
				fileName = matcher.group(1);
			}

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setMimeType(mimetype);
			String cookies = CookieManager.getInstance().getCookie(url);
			request.addRequestHeader("Cookie", cookies);
			request.addRequestHeader("User-Agent", userAgent);
			request.setDescription(Settings.getTranslation("general.download.started"));
			request.setTitle(fileName);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			DownloadManager dm = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
			if (dm != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_NOT_EXPORTED);
				} else {
					getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				dm.enqueue(request);
			}

			Toast.makeText(getApplicationContext(), Settings.getTranslation("general.download.started"), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * From Android 6, EXTRA_RESULTS_UPDATED is false when the platform kept old results, which
	 * counts as a failed scan. Older versions always treat the broadcast as success.
	 */
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean resultsUpdated;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
				log("API >= 23. Extra results updated? " + (resultsUpdated ? "Taip" : "Ne"));
			} else {
				resultsUpdated = true;
			}
			if (resultsUpdated) {
				wifiScanOk();
			} else {
				wifiScanBad();
			}
		}
	};

	/**
	 * Saves the parameters, builds the socket with base listeners, then adds event relays
	 * according to the options version, and connects only when no connection is live. Each relay
	 * calls a statusJsi function with the event arguments.
	 */
	private void connectWebSocket(final SocketParams param) {
		socketShouldBeConnected = true;
		String json = new Gson().toJson(param);
		// Saved so onResume can rebuild the same socket.
		Settings.get().edit().putString("websockParams", json).apply();
		String regionUrl = Settings.get().getString("region-backend-url-setting", "");
		// The host is the stored region host or the default one, and the port comes from the
		// parameters. The token travels as a query parameter.
		String websocketUrl = "https://" + (regionUrl.contentEquals("") ? "web.service.example" : regionUrl) + ":" + param.getPort();
		doLog("WebSock", "Bandom jungtis prie " + websocketUrl);
		IO.Options options = new IO.Options();
		options.query = "token=" + param.getToken();
		try {
			webSocket = IO.socket(websocketUrl, options);
		} catch (Exception err) {
			doLog("WebSock", "Klaida kuriant websocket " + err.getMessage());
		}

		// Base listeners: connect sets the flag and sends the options back as JSON on
		// client-options, disconnect clears the flag, and error events are only logged.
		webSocket.on("connect", args -> {
			doLog("WebSock", "Prisijunge");
			socketIsConnected = true;
			String optionsTxt = new Gson().toJson(param.getOptions());
			webSocket.emit("client-options", optionsTxt);
		}).on("disconnect", args -> {
			doLog("WebSock", "Atsijunge");
			socketIsConnected = false;
		}).on("connect_error", args -> doLog("WebSock", "Nepavyksta prisijungti")).on("error", args -> doLog("WebSock", "Kazkokia klaida.")).on("reconnect_failed", args -> doLog("WebSock", "Nepavyko atnaujinti rysio."));

		String s = new Gson().toJson(param.getOptions());
		int version;
		int userChannel;
		boolean hasUser = false;
		JSONObject channels = null;
		try {
			JSONObject jObject = new JSONObject(s);

			// The options version selects which events are relayed. Versions 0 and 1 return here,
			// before connect is called. Version 2 uses the fixed event list below, and 3 and
			// higher add the channels map.
			version = jObject.optInt("version", 0);
			if (version == 0) {
				return;
			} else if (version == 1) {
				return;
			}
			try {
				// A missing user field leaves channel 0 and hasUser false, so the per-user events
				// are not subscribed. Version 2's configuration event still uses channel 0.
				userChannel = jObject.getInt("user");
				hasUser = true;
			} catch (JSONException err) {
				userChannel = 0;
			}

			if (version >= 3) {
				channels = jObject.getJSONObject("channels");
			}

		} catch (JSONException err) {
			doLog("WebSock", "Klaida apdorojant websock nustatymus");
			return;
		}

		if (version == 2) {
			webSocket.on("auto-reload-channel", args -> {
				doLog("WebSock", "Atejo srities busena");
				// Each relay serialises the event arguments with Gson and passes them to statusJsi
				// as an object literal on the UI thread.
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onArea", new String[] { "o" + argsJson }));
			}).on("system-status-reload", args -> {
				doLog("WebSock", "Atejo sistemos busena");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onSystem", new String[] { "o" + argsJson }));
			}).on("pgm-channel", args -> {
				doLog("WebSock", "Atejo pgm busena");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onPgm", new String[] { "o" + argsJson }));
			}).on("events-channel", args -> {
				doLog("WebSock", "Atejo ivykis");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onEvent", new String[] { "o" + argsJson }));
			}).on("user-access-control", args -> {
				doLog("WebSock", "Atejo user access pakitimas");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onUserAccess", new String[] { "o" + argsJson }));
			}).on("configuration-event:" + userChannel, args -> {
				doLog("WebSock", "Atejo koncifguracijos pranesimas");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onConfiguration", new String[] { "o" + argsJson }));
			}).on("version-update", args -> {
				doLog("WebSock", "Atejo naujos versijos pranesimas");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onVersion", new String[] { "o" + argsJson }));
			});

		}

		if (hasUser) {
			webSocket.on("user-system:" + userChannel, args -> {
				doLog("WebSock", "Atejo sistemos ivykis");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onUserSystemEvent", new String[] { "o" + argsJson }));
			});
			webSocket.on("events-export-channel:" + userChannel, args -> {
				doLog("WebSock", "Atejo ivykiu eksportavimo pranesimas");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onEventsExport", new String[] { "o" + argsJson }));
			});
		}

		if (version >= 3) {
			webSocket.on("configuration-event:" + userChannel, args -> {
				doLog("WebSock", "Atejo koncifguracijos pranesimas");
				String argsJson = new Gson().toJson(args);
				runOnUiThread(() -> callJsFunction("statusJsi", "onConfiguration", new String[] { "o" + argsJson }));
			});
			// Each entry maps an event name to a statusJsi function name. For example, an entry
			// pairing area-state with onArea makes that event call statusJsi.onArea with the
			// arguments.
			Iterator<String> iterator = channels.keys();
			while (iterator.hasNext()) {
				try {
					String channel = iterator.next();
					String val = channels.getString(channel);
					Emitter.Listener listener = args -> {
						doLog("WebSock", "Atejo " + channel + " busena");
						String argsJson = new Gson().toJson(args);
						runOnUiThread(() -> callJsFunction("statusJsi", val, new String[] { "o" + argsJson }));
					};
					webSocket.on(channel, listener);
				} catch (JSONException err) {
				}
			}
		}

		// Connects only when no connection is live; after disconnectSocket there is never one.
		if (!socketIsConnected) {
			webSocket.connect();
		}

	}

	/**
	 * Clears the wish to be connected, so onResume will not reconnect. The socket is closed only
	 * when its connect event was seen.
	 */
	public void disconnectSocket() {
		socketShouldBeConnected = false;
		if (socketIsConnected) {
			socketIsConnected = false;
			webSocket.disconnect();
		}
	}

	/**
	 * socket.io client created by connectWebSocket; onResume and disconnectSocket act on the
	 * latest one.
	 */
	private io.socket.client.Socket webSocket;

	/**
	 * Writes to logcat under a fixed tag; the tag argument goes only to the page. Once the page
	 * has loaded, it forwards the text and tag to phoneStateJsi.log.
	 */
	public void doLog(String tag, String text) {
		Log.d("BETA2", text);

		if (!angularLoaded) return;
		runOnUiThread(() -> callJsFunction("phoneStateJsi", "log", new String[] { "s" + text, "s" + tag }));
	}





	/**
	 * Waits on a fresh single-thread executor for a Wi-Fi switch to finish, then posts OK or ERR
	 * to onWifiOperationResult on the main looper.
	 */
	private class WaitForWifi {
		private final FullscreenActivity activityReference;

		WaitForWifi(FullscreenActivity context) {
			this.activityReference = context;
		}

		public void execute() {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Handler handler = new Handler(Looper.getMainLooper());
			executor.execute(() -> {
				// On Android 10+ the network callback has already confirmed the connection, so OK
				// is posted at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					handler.post(() -> activityReference.onWifiOperationResult("OK"));
				} else {
					boolean connected = false;
					int counter = 0;
					activityReference.log("Laukiam...");
					ConnectivityManager _connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
					if (_connectivityManager == null) {
						handler.post(() -> activityReference.onWifiOperationResult("ERR"));
						return;
					}

					// While heading to the device, any earlier process binding is cleared first,
					// so the active-network checks below see the system's own choice.
					if (activityReference.wifiRegistrationStep != Constants.WifiSteps.RETURN && activityReference.wifiRegistrationStep != Constants.WifiSteps.RETURN_NO_CHECK) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							activityReference.log("bindProcessToNetwork NULL");
							_connectivityManager.bindProcessToNetwork(null);
						}
						else {
							activityReference.log("setProcessDefaultNetwork NULL");
							ConnectivityManager.setProcessDefaultNetwork(null);
						}
					}
					// The loop checks until Wi-Fi is seen or the count reaches 180, about 90
					// seconds at 500 ms each. Once connected, it continues until the count reaches
					// 5. For example, a connection at count 1 gives checks up to count 4, while
					// one at count 40 stops after that check.
					Network networkToCheckForCorrectOne = null;
					// Waits up to 180 checks for WiFi, then re-checks 5 times once it is up
					while (counter < 180 && !connected || connected && counter < 5) {
						activityReference.log("Laukiam WiFi: Counter " + counter);
						ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							networkToCheckForCorrectOne = connectivityManager.getActiveNetwork();
							NetworkCapabilities networkCapabilities = null;
							if (networkToCheckForCorrectOne != null) {
								networkCapabilities = connectivityManager.getNetworkCapabilities(networkToCheckForCorrectOne);
							}
							if (networkCapabilities != null) {
								// An active Wi-Fi network counts as connected; otherwise the
								// device SSID is checked directly.
								connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
								if (!connected) {
									connected = activityReference.wifiConnectedTo(activityReference.wifiDevice);
									activityReference.log("Laukiam WiFi: Prisijungta? " + (connected ? "TAIP" : "NE") + " : po wifi ssid patikrinimo");
								} else {
									activityReference.log("Laukiam WiFi: Prisijungta? TAIP turim networkCapabilities? TAIP");
								}
							} else {
								activityReference.log("Laukiam WiFi: Prisijungta? NE turim networkCapabilities? NE");
								connected = false;
							}
						} else {
							NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							NetworkInfo.DetailedState dt = ni.getDetailedState();
							connected = ni.isConnected();
							activityReference.log("Laukiam WiFi: Prisijungta? " + (connected ? "TAIP" : "NE") + " naudojom networkInfo " + dt);
						}

						try {
							Thread.sleep(500);
						} catch (Exception ignored) {
						}

						counter++;
					}
					// Binding happens only when the phone sits on the device's SSID. All app
					// traffic is then pinned to that network, and it becomes networkToUse. Before
					// Android 6 the first Wi-Fi network found is used.
					if (connected && activityReference.wifiConnectedTo(activityReference.wifiDevice)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							activityReference.log("bindProcessToNetwork " + activityReference.wifiDevice);
							boolean success = _connectivityManager.bindProcessToNetwork(networkToCheckForCorrectOne);
							if (success)
							{
								networkToUse = networkToCheckForCorrectOne;
							}
							activityReference.log("Pavyko bind? " + (success ? "Taip" : "Ne"));
						} else {
							activityReference.log("setProcessDefaultNetwork " + activityReference.wifiDevice);
							Network net = null;
							Network[] allNetworks = _connectivityManager.getAllNetworks();
							for (Network network : allNetworks) {
								if (_connectivityManager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
									net = network;
									break;
								}
							}
							networkToUse = net;
							boolean success = ConnectivityManager.setProcessDefaultNetwork(net);
							activityReference.log("Pavyko bind? " + (success ? "Taip" : "Ne"));
						}
					} else {
						// When returning home, any binding is released so traffic follows the
						// system default again.
						if (activityReference.wifiRegistrationStep == Constants.WifiSteps.RETURN || activityReference.wifiRegistrationStep == Constants.WifiSteps.RETURN_NO_CHECK) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								activityReference.log("bindProcessToNetwork NULL");
								_connectivityManager.bindProcessToNetwork(null);
							}
							else {
								activityReference.log("setProcessDefaultNetwork NULL");
								ConnectivityManager.setProcessDefaultNetwork(null);
							}
						}
					}
					// connected reflects any Wi-Fi, so a successful return to the home network
					// also reports OK.
					if (connected) {
						activityReference.log("PRISIJUNGTA");
						handler.post(() -> activityReference.onWifiOperationResult("OK"));
					} else {
						activityReference.log("Nepavyko prisijungti prie wifi.");
						handler.post(() -> activityReference.onWifiOperationResult("ERR"));
					}
				}
			});
		}
	}

	/**
	 * Callback for the active Android 10+ device network request. Its presence lets connectToWifi
	 * release the request when heading home.
	 */
	ConnectivityManager.NetworkCallback networkCallback = null;

	/**
	 * Treats any cached last signed-in account as signed in.
	 */
	private boolean isSignedInToGoogle() {
		return GoogleSignIn.getLastSignedInAccount(getApplicationContext()) != null;
	}

	/**
	 * Starts Google sign-in asking for the email, an ID token and a server auth code for the
	 * configured client ID. The result returns to onActivityResult under RC_SIGN_IN.
	 */
	public void DoGoogleSignIn() {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(getApplicationContext().getResources().getString(R.string.google_client_id)).requestServerAuthCode(getApplicationContext().getResources().getString(R.string.google_client_id)).build();

		Intent signInIntent = GoogleSignIn.getClient(getApplicationContext(), gso).getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * A cancelled or failed task sends two empty strings to loginJsi.onGoogleCheck, and success
	 * sends the ID token and server auth code. A null account or an ApiException is only logged,
	 * and the page is not called.
	 */
	private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
		try {
			if (completedTask.isCanceled() || !completedTask.isSuccessful()) {
				callJsFunction("loginJsi", "onGoogleCheck", new String[] { "s", "s" });
				return;
			}
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			if (account == null) {
				doLog("GoogleSignIn", "Google singIn account yra null, negalima tęsti sign-in operacijos.");
				return;
			}



			callJsFunction("loginJsi", "onGoogleCheck", new String[] { "s" + account.getIdToken(), "s" + account.getServerAuthCode() });
		} catch (ApiException e) {
			doLog("GoogleSignIn", "Klaida: " + e.getMessage());

		}
	}

	/**
	 * Signs out the client built with the same client ID and logs completion on the UI thread.
	 */
	private void performGoogleSignOut() {
		doLog("Google", "Vykdomas Google sign-out");
		GoogleSignInOptions gso =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(getApplicationContext().getResources().getString(R.string.google_client_id))
						.build();
		GoogleSignIn.getClient(getApplicationContext(), gso).signOut().addOnCompleteListener(task -> FullscreenActivity.this.runOnUiThread(() -> doLog("Google", "Sign-out atliktas.")));
	}


	/**
	 * Reports the FCM token fetch as local broadcasts on the general action. Failures become log
	 * lines; success sends a log line and then the token, which generalReceiver forwards to the
	 * page.
	 */
	private final OnCompleteListener<InstanceIdResult> onCurrentToken = new OnCompleteListener<InstanceIdResult>() {
		@Override
		public void onComplete(@NonNull Task<InstanceIdResult> task) {
			if (!task.isSuccessful()) {
				Intent broadcast = new Intent("lt.lanlelin.protegus2.general")
						.putExtra("subAction", "logSubAction")
						.putExtra("tagExtra", "FcmService")
						.putExtra("messageExtra", "Nepavyko gauti esamo FCM tokeno.");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
				return;
			}
			InstanceIdResult result = task.getResult();
			if (result == null)	{
				Intent broadcast = new Intent("lt.lanlelin.protegus2.general")
						.putExtra("subAction", "logSubAction")
						.putExtra("tagExtra", "FcmService")
						.putExtra("messageExtra", "getResult kazkodel null.");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
				return;
			}
			String currentToken = result.getToken();
			Intent broadcast = new Intent("lt.lanlelin.protegus2.general")
					.putExtra("subAction", "logSubAction")
					.putExtra("tagExtra", "FcmService")
					.putExtra("messageExtra", "Gavom token.");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
			broadcast = new Intent("lt.lanlelin.protegus2.general")
					.putExtra("subAction", "fcmTokenSubAction")
					.putExtra("fcmTokenExtra", currentToken);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
		}
	};

	// Each parameter carries a type prefix: s = string, o = object, n = number, b = boolean
	public void callJsFunction(String namespace, String functionName, String[] params) {
		// Runs only on the UI thread and re-posts itself from any other thread. The script checks
		// that the namespace and function exist first, so a missing one makes the call silently do
		// nothing.
		if (Looper.getMainLooper() != Looper.myLooper()) { FullscreenActivity.this.runOnUiThread(() -> callJsFunction(namespace, functionName, params)); return; }
		StringBuilder script = new StringBuilder("javascript:" + "window." + namespace + " && " + "typeof window." + namespace + "." + functionName +
				" === 'function' && " + "window." + namespace + "." + functionName +
				"(");

		// Empty entries are skipped, but a bare 's' is not empty and yields ''. For example,
		// {"sIt's", "n5", "btrue"} builds window.ns.fn('It\'s',5,true). Values with o, n and b
		// prefixes are inserted verbatim, so they must already be valid JavaScript.
		boolean first = true;
		for (String param : params) {
			if (param.isEmpty()) continue;
			if (!first) { script.append(","); }
			if (param.startsWith("s"))	{
				// Backslashes are escaped first so the ones added later are not doubled, then
				// quotes and line breaks, which keeps the value inside one single-quoted literal.
				script.append("'").append(param.substring(1).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")).append("'");
			}
			else if (param.startsWith("o"))	{
				script.append(param.substring(1));
			}
			else if (param.startsWith("n"))	{
				script.append(param.substring(1));
			}
			else if (param.startsWith("b"))	{
				script.append(param.substring(1));
			}
			first = false;
		}
		script.append(");");
		webView.loadUrl(script.toString());
	}

	/**
	 * Records the gap with no keyboard, which the layout listener adds back when the keyboard
	 * opens, and sizes the WebView to the full root height.
	 */
	public void onFinished(String url) {

		Rect r = new Rect();
		webView.getWindowVisibleDisplayFrame(r);
		int screenHeight = webView.getRootView().getHeight();

		theKeypadHeightWhenClosed = screenHeight - r.bottom;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webView.getWidth(), screenHeight);
		webView.setLayoutParams(params);
	}

	/**
	 * Sends the new state to keyboardJsi as a boolean literal, once the WebView exists.
	 */
	void onKeyboardVisibilityChanged(boolean opened) {
		if (webView == null) {
			return;
		}
		callJsFunction("keyboardJsi", "onKeyboardEvent", new String[] { opened ? "btrue" : "bfalse" });
	}

	/**
	 * With 'normal', back is handed to the page's doBack. With 'close', two presses within
	 * back_timeout_milliseconds are needed, and the first shows a hint. Any other type, including
	 * the default noop, ignores back.
	 */
	@Override
	public void onBackPressed() {
		if (backButtonType.contentEquals("normal")) {
			callJsFunction("backJsi", "doBack", new String[] {});
		} else if (backButtonType.contentEquals("close")) {
			Date now = Calendar.getInstance().getTime();
			long diff = 0;
			if (backClickedAt != null) {
				diff = now.getTime() - backClickedAt.getTime();
			}
			// The first press ever, or one after the timeout, restarts the window. With a 2000 ms
			// timeout, presses 1500 ms apart close the app, while presses 2500 ms apart show the
			// hint again.
			if (!backClickCounter || diff >= getApplicationContext().getResources().getInteger(R.integer.back_timeout_milliseconds)) {
				backClickCounter = true;
				backClickedAt = now;
				showMessage(Settings.getTranslation("mobileapp.labels.closeAppText"), Gravity.BOTTOM);
			} else {
				finish();
			}
		}
	}

	/**
	 * Shows a custom long toast. A gravity of 0 or less, such as the -1 that callers pass, means
	 * top. The value is ORed with CENTER and placed 20 px from that edge.
	 */
	public void showMessage(String message, int gravity) {
		if (gravity <= 0) {
			gravity = Gravity.TOP;
		}

		LayoutInflater inflater = getLayoutInflater();
		View toastInflate = inflater.inflate(R.layout.protegus_toast, findViewById(R.id.toast_layout_root));

		ImageView image = toastInflate.findViewById(R.id.image);
		image.setImageResource(R.drawable.white_notif_icon);

		TextView text = toastInflate.findViewById(R.id.text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER | gravity, 0, 20);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastInflate);
		toast.show();
		log("Rodom lentele su pranesimu " + message);
	}

	private void qrCodeAccepted() {
	}

	private static final int RC_BARCODE_CAPTURE = 106;
	private static final int RC_SIGN_IN = 101;

	/**
	 * Opens the barcode scanner; its result arrives in onActivityResult under RC_BARCODE_CAPTURE.
	 */
	private void handleQrScanner() {
		Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
		startActivityForResult(intent, RC_BARCODE_CAPTURE);
	}

	/**
	 * Handles three result paths: sign-in, barcode and the no-connection screen. A barcode is
	 * shown, confirmed with a shutter sound and posted to qrJsi.onQrCodeScanned. The no-connection
	 * return registers the connectivity receiver again and retries with the URL it passes back, or
	 * with the front-end base.
	 */
	@Override
	@SuppressWarnings("ResultOfMethodCallIgnored")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		} else if (requestCode == RC_BARCODE_CAPTURE) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					Barcode barcode = data.getParcelableExtra("Barcode");
					if (barcode == null) {
						showMessage(Settings.getTranslation("mobileapp.errors.noQrData"), Gravity.TOP);
					} else {
						showMessage(barcode.displayValue, Gravity.TOP);
						MediaActionSound sound = new MediaActionSound();
						sound.play(MediaActionSound.SHUTTER_CLICK);

						webView.post(() -> callJsFunction("qrJsi", "onQrCodeScanned", new String[] { "s" + barcode.displayValue }));

					}
				} else {
					showMessage(Settings.getTranslation("mobileapp.errors.noQrData"), Gravity.TOP);
				}
			} else {
				showMessage(Settings.getTranslation("mobileapp.errors.qrScanFailed"), Gravity.TOP);
			}
		} else if (requestCode == ACTIVITY_CODE_NO_CONNECTION) {
			final IntentFilter theFilter = new IntentFilter("lt.lanlelin.protegus2.checkConnectionResult");
			LocalBroadcastManager.getInstance(this).registerReceiver(checkConnectionReceiver, theFilter);

			Intent checkConnection = new Intent(getApplicationContext(), CheckConnection.class);
			if (data != null && data.hasExtra("urlToLoadExtra")) {
				checkConnection.putExtra("urlToLoadExtra", data.getStringExtra("urlToLoadExtra"));
			} else {
				checkConnection.putExtra("urlToLoadExtra", Settings.frontendUrl());
			}
			log("Nera rysio, vel kartojam checkConection");
			CheckConnection.Start(checkConnection, getApplicationContext());
		}
	}



	/**
	 * Looks the package up; a name-not-found answer means it is not installed.
	 */
	private boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {

			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return false;

	}

	/**
	 * Builds a geo URI of the form geo:0,0?q=label@lat,lng, aimed at the maps package; a null
	 * label becomes SOS. If nothing resolves the intent, a toast is shown.
	 */
	private void openGoogleMaps(Context context, String latitude, String longitude, String title) {
		if (title == null) {
			title = "SOS";
		}
		Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + title + "@" + latitude + "," + longitude);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mapIntent.setPackage("com.google.android.apps.maps");
		if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(mapIntent);
		} else {
			Toast.makeText(context, "Google Maps is not available", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the navigation deep link with navigate=yes in that app only. An unresolvable intent or
	 * any exception ends in a toast.
	 */
	private void openWaze(Context context, String latitude, String longitude) {
		try {
			String wazeUrl = "https://waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes";
			Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUrl));
			wazeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			wazeIntent.setPackage("com.waze");
			if (wazeIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(wazeIntent);
			} else {
				Toast.makeText(context, "Waze is not available", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception err) {
			Toast.makeText(context, "Waze app could not be opened", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Below Android 7 there is no query, and true is assumed, as it is when no manager is
	 * available. From Android 10, paused notifications also count as disabled.
	 */
	public boolean areNotificationsEnabled() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return true;
		}

		NotificationManager notificationManager = getSystemService(NotificationManager.class);

		if (notificationManager == null) {
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return notificationManager.areNotificationsEnabled();
		} else {
			return notificationManager.areNotificationsEnabled() && !notificationManager.areNotificationsPaused();
		}
	}
}
