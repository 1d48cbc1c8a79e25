/*
 * Holds the app's shared keys and fixed values so that every part which refers to them agrees on
 * them. These include server address parts, preference and setting names, broadcast actions and
 * intent extras, translation keys for Settings.getTranslation, WebSocket channel and event names,
 * request codes, job ids, notification channel ids and widget types. Every field is a static final
 * constant, grouped into nested classes by where it is used, and nothing here holds state or runs
 * code. Changing a value changes it for every user of the constant at once, but anything already
 * saved or sent under the old value is no longer matched.
 */
package lt.lanlelin.protegus2;

@SuppressWarnings("WeakerAccess")
public class Constants {

    public static final String ACTIVITY_ID = "protegus_global_id";
    public static final String JSI_NAME = "jsi";

    /**
     * Address parts are kept as separate scheme, port, host and prefix strings, in one set for the
     * backend and one for the frontend; the two sets currently hold the same scheme and host.
     */
    public static final String backend_SCHEME = "https://";
    public static final String frontend_SCHEME = "https://";
    public static final String backend_PORT = "";
    public static final String frontend_PORT = "";
    public static final String backend_HOST = "web.alarm-portal.example";
    public static final String frontend_HOST = "web.alarm-portal.example";
    public static final String backend_PREFIX = "";
    public static final String frontend_PREFIX = "";

    /**
     * Name under which the app's persisted data is kept; renaming it leaves anything saved under
     * the old name unread.
     */
    public static final String PREFERENCES_NAME = "protegus-v3-data";

    public static final String logfile_PREFIX = "protegus2";
    /**
     * Setting key under which the token is stored, distinct from the first-launch flag key below.
     */
    public static final String setting_TOKEN = "angular-token";

    public static final String setting_FIRST_LAUNCH = "app-first-launch";
    /**
     * Two separate keys, so a path that came from a notification can be told apart from an
     * ordinary one.
     */
    public static final String PATH_KEY = "path";
    public static final String PATH_FROM_NOTIFICATION = "path_from_notification";
    /**
     * Ends with a dot so an identifier can be appended directly, e.g. id 5 gives
     * "lt.lanlelin.protegus2.widget.5".
     */
    public static final String widget_PREFIX = "lt.lanlelin.protegus2.widget.";

    /**
     * Intent action strings that all begin with the package name. result_CONNECTION is the action
     * NoConnectionActivity registers for through LocalBroadcastManager to learn the outcome of a
     * connection check.
     */
    public static class Broadcasts {
        public static final String result_PGM_LIST = "lt.lanlelin.protegus2.pgmListResult";
        public static final String result_AREA_LIST = "lt.lanlelin.protegus2.areaListResult";
        public static final String result_TRANSLATION = "lt.lanlelin.protegus2.translationResult";
        public static final String result_GET_LANGUAGES = "lt.lanlelin.protegus2.getLanguagesResult";
        public static final String result_CONNECTION = "lt.lanlelin.protegus2.checkConnectionResult";

        /**
         * Actions below are not result_ actions: one general action and one per widget kind,
         * matching the three WidgetTypes values.
         */
        public static final String general_BROADCAST = "lt.lanlelin.protegus2.general";
        public static final String AREA_WIDGET = "lt.lanlelin.protegus2.area.widget";
        public static final String OUTPUT_WIDGET = "lt.lanlelin.protegus2.output.widget";
        public static final String SOS_WIDGET = "lt.lanlelin.protegus2.sos.widget";
    }

    /**
     * Keys for values carried in Intent extras; writer and reader must use the same key. For
     * example, NoConnectionActivity reads the url it was given under urlToLoad and passes it on to
     * CheckConnection under the same key.
     */
    public static class Extras {
        public static final String tag = "tagExtra";
        public static final String widgetConfirmed = "widgetIdActiveExtra";
        public static final String version = "versionExtra";
        public static final String operationStep = "operationStepExtra";
        public static final String ERROR = "errorExtra";
        public static final String requestError = "requestErrorExtra";
        public static final String connectionError = "connectionErrorExtra";
        public static final String SUCCESS = "successExtra";
        public static final String message = "messageExtra";
        public static final String iconPaths = "iconPathsExtra";
        public static final String type = "typeExtra";
        public static final String areaId = "areaIdExtra";
        public static final String targetId = "targetIdExtra";
        public static final String areaBoundToPgm = "areaIsBoundToPgmExtra";
        public static final String oldAreaBoundToPgm = "oldAreaBoundToPgmExtra";
        public static final String pgmState = "pgmStateExtra";
        public static final String pgmEnabled = "pgmIsEnabledExtra";
        public static final String areaAlarmed = "areaIdAlarmedExtra";
        public static final String targetName = "targetNameExtra";

        /**
         * Latitude and longitude travel as two separate extras under these two keys.
         */
        public static final String lastLocationLat = "lastLocationLatitude";
        public static final String lastLocationLon = "lastLocationLongitude";

        /**
         * Keys from here on describe a home-screen widget: its id, system, icon, type, size and
         * the options it was configured with.
         */
        public static final String WIDGET_ID = "androidWidgetidExtra";
        public static final String SYSTEM_ID = "systemIdExtra";
        public static final String iconId = "widgetIconIdExtra";
        public static final String noStaySleep = "noStaySleepExtra";
        public static final String useAway = "useAwayExtra";
        public static final String usePassword = "usePasswordExtra";
        public static final String lastPerson = "areaLastPersonToOpenCloseExtra";
        public static final String areaPin = "areaPinExtra";
        public static final String WIDGET_TYPE = "widgetTypeExtra";
        /**
         * Width is named in columns while the two height keys are in pixels per row, so the size
         * uses two different units.
         */
        public static final String widgetWidth = "widgetSizeInColumnsExtra";
        public static final String widgetHeightMin = "widgetSizeInRowPxMinExtra";
        public static final String widgetHeightMax = "widgetSizeInRowPxMaxExtra";

        public static final String pinError = "pinErrorExtra";
        public static final String newAreaState = "newAreaStateExtra";
        public static final String areaStatusTime = "areaStatusTimeExtra";
        public static final String canReact = "canReactExtra";
        public static final String askForPin = "askForPinExtra";
        public static final String fcmToken = "fcmTokenExtra";
        public static final String subAction = "subAction";
        public static final String notLoggedIn = "error_not_logged_inExtra";
        public static final String urlToLoad = "urlToLoadExtra";
    }


    /**
     * Translation keys, passed to Settings.getTranslation to get display text in the current
     * language, as NoConnectionActivity does for its title, labels and buttons. Each is a dotted
     * path, and the same path must exist among the translations the app loads.
     */
    public static class Translations {
        public static final String OUTPUT_HEADER = "mobileapp.titles.switchWidgetConfigurationHeader";
        public static final String SOS_HEADER = "mobileapp.titles.sosWidgetConfigurationHeader";
        public static final String AREA_HEADER = "mobileapp.titles.areaWidgetConfigurationHeader";
        public static final String add_WIDGET = "mobileapp.buttons.addWidget";

        /**
         * Each area mode has two keys: the set* one labels the action and the other labels the
         * resulting state, e.g. ARM is "setArm" and ARMED is "arm".
         */
        public static final String ARM = "systems.statuses.area.setArm";
        public static final String ARMED = "systems.statuses.area.arm";

        public static final String AWAY = "systems.statuses.area.setAway";
        public static final String AWAYING = "systems.statuses.area.away";

        public static final String SLEEP = "systems.statuses.area.setSleep";
        public static final String SLEEPING = "systems.statuses.area.sleep";

        public static final String STAY = "systems.statuses.area.setStay";
        public static final String STAYING = "systems.statuses.area.stay";

        public static final String DISARM = "systems.statuses.area.setOff";
        public static final String DISARMED = "systems.statuses.area.off";
        public static final String REACT_CONFIRMATION = "systems.notifications.reactMessage";
        public static final String BYPASS_TITLE = "systems.titles.bypassZones";
        public static final String DO_BYPASS = "systems.buttons.bypassZones";
        public static final String LOCATION_OFF_TEXT = "mobileapp.titles.locationServiceOffText";
        public static final String LOCATION_OFF_TITLE = "mobileapp.titles.locationServiceOffTitle";
        public static final String SOS_TIMER_INFO = "systems.labels.sosTimerInfo";
        public static final String SOS_SENT = "systems.labels.sosSentOk";

        public static final String LOADING_PGM_LIST_FAILED = "mobileapp.errors.switchListFailed";
        public static final String LOADING_AREA_LIST_FAILED = "mobileapp.errors.areaListFailed";
        public static final String ERROR = "mobileapp.titles.errorHeader";
        public static final String NO_OUTPUTS = "mobileapp.statuses.noSwitchesFound";
        public static final String LOADING_OUTPUT_LIST = "mobileapp.statuses.loadingSwitches";

        public static final String CHANGING_TO = "mobileapp.statuses.changingTo";
        public static final String RETRY = "mobileapp.buttons.retry";

        public static final String LOADING_AREA_LIST = "mobileapp.statuses.loadingAreas";
        public static final String NO_AREAS = "mobileapp.statuses.noAreasFound";
        public static final String AREA_PGM_UNBOUND = "mobileapp.errors.areaPgmUnbound";
        public static final String AREA_PGM_DISABLED = "mobileapp.errors.areaPgmDisabled";
        public static final String CHOOSE_NAV_APP = "mobileapp.titles.chooseNavigationApp";
        public static final String CRITICAL_ALERT_INFO = "mobileapp.labels.criticalAlertInfo";
        public static final String QR_FAIL = "mobileapp.errors.qrScanFailed";
        public static final String ENTER_PASS_HINT = "mobileapp.labels.enterPassHint";
        public static final String ENTER_PIN_HINT = "mobileapp.labels.enterPinHint";
        public static final String PIN_TOO_SHORT = "mobileapp.errors.pinTooShort";
        public static final String LOG_IN = "mobileapp.buttons.logIn";
        public static final String SENDING = "general.sending";
        public static final String SECONDS_SHORT = "configurators.labels.secondsShort";
        public static final String CHECK_CONNECTION_TEXT = "mobileapp.labels.checkConnectionText";
        public static final String CLOSE_APP = "mobileapp.labels.closeAppText";
        public static final String NO_QR_DATA = "mobileapp.errors.noQrData";
        public static final String CANCEL = "general.cancel";
        public static final String NOT_LOGGED_IN = "mobileapp.errors.notLoggedIn";
        public static final String DOWNLOAD_STARTED = "general.download.started";
        public static final String DOWNLOAD_FINISHED = "general.download.finished";
        public static final String CHOOSE_LANG = "mobileapp.titles.chooseLanguage";
        public static final String VIDEO_LOAD_ERROR = "mobileapp.errors.videoLoadFailed";
        public static final String CONTACT_US = "mobileapp.labels.contactUs";


        public static final String BYPASS_ALL = "mobileapp.buttons.bypassAll";
        public static final String NO_CONNECTION_EMAIL_SUBJECT = "mobileapp.labels.noConnectionEmailSubject";
        public static final String NO_CONNECTION_TITLE = "mobileapp.titles.noConnection";
        public static final String REQUEST_ERROR = "mobileapp.errors.requestError";
        public static final String CONNECTION_ERROR = "mobileapp.errors.connectionErrorTryAgain";
        public static final String BY = "general.by";
    }

    /**
     * Numbered steps with the distinct values 0 to 4; code compares them by value, so renumbering
     * changes the meaning of any step already stored or passed along.
     */
    public static class WifiSteps {
        public static final int SEND_SETTINGS = 0;
        public static final int GET_STATUS = 1;
        public static final int RETURN = 2;
        public static final int CHECK_CONNECTION = 3;
        public static final int RETURN_NO_CHECK = 4;

    }

    /**
     * WebSocket channel and event names; each *_EVENT name has a matching *_FUNCTION name beside
     * it.
     */
    public static class WebSocket {
        public static final String SOCKET_AUTO_RELOAD_CHANNEL_EVENT = "auto-reload-channel";
        public static final String SOCKET_AUTO_RELOAD_CHANNEL_FUNCTION = "showAreaStatusIcon";
        public static final String SOCKET_PGM_CHANNEL = "pgm-channel";
        public static final String SOCKET_USER_ACCESS_CHANNEL = "user-access-control";

        /**
         * The three names below end with a colon, unlike the other channel names, so any text
         * appended to them follows the colon.
         */
        public static final String SOCKET_CONFIGURATION_CHANNEL = "configuration-event:";
        public static final String SOCKET_USER_SYSTEM_CHANNEL = "user-system:";
        public static final String SOCKET_EVENTS_EXPORT_CHANNEL = "events-export-channel:";
        public static final String SOCKET_SYSTEM_STATUS_RELOAD_EVENT = "system-status-reload";
        public static final String SOCKET_PENDING_SYSTEMS = "pending-systems";
        public static final String SOCKET_EVENTS = "events-channel";

        public static final String SOCKET_VERSION_UPDATE = "version-update";
        public static final String SOCKET_SYSTEM_STATUS_RELOAD_FUNCTION = "updateSystemStatus";
    }

    /**
     * Request codes with the distinct values 100 to 112. PERMISSION_FINE_LOCATION_FOR_GPS is 112
     * and sits out of numeric order but is still unique; a new code must not reuse any of these
     * values.
     */
    public static class RequestCodes {
        public static final int GOOGLE_SIGN_IN = 100;
        public static final int GOOGLE_SIGN_IN_ANGULAR = 101;
        public static final int PERMISSION_CHECK_CAMERA = 102;
        public static final int PERMISSION_FINE_LOCATION = 103;
        public static final int PERMISSION_FINE_LOCATION_FOR_GPS = 112;
        public static final int PERMISSION_WIFI_STATE = 104;
        public static final int PERMISSION_ACCESS_NET_STATE = 105;
        public static final int QR_SCANNER_OPEN = 106;
        public static final int result_NO_CONNECTION = 107;
        public static final int RTSP_VIDEO_OPEN = 108;
        public static final int PERMISSION_POST_NOTIFICATIONS = 109;
        public static final int NOTIFICATION_PENDING_INTENT = 110;
        public static final int PERMISSION_FULL_SCREEN = 111;
    }

    /**
     * Kept as a string, not a number, so it can be passed wherever text is expected.
     */
    public static final String APP_VERSION = "4";

    /**
     * Job ids with the distinct values 1 to 9; each job kind needs its own id.
     */
    public static class JobServiceIds {
        public static final int GCM_REGISTRATION = 1;
        public static final int TRANSLATIONS = 2;
        public static final int DEVICE_ID = 3;
        public static final int ICONS = 4;
        public static final int SYNC_SHORTCUTS = 5;
        public static final int CHECK_CONNECTION = 6;
        public static final int UPDATE_TRANSLATION = 7;
        public static final int GET_LANGUAGES = 8;
        public static final int OPEN_NOTIFICATION = 9;
    }

    /**
     * Notification channel ids. Android keeps a channel's sound and importance once the channel is
     * created, so changing that behaviour takes a new id rather than new settings under the same
     * one.
     */
    public static class NotificationChannels {
        public static final String ALERT_SOUND = "protegus_3_alert";
        public static final String ALERT_CRITICAL = "protegus_3_alert_critical";
        public static final String WITH_SOUND = "protegus_3_sound";
        public static final String NO_SOUND = "protegus_3_muted";
    }

    /**
     * Values stored under Extras.WIDGET_TYPE; they are full strings rather than numbers.
     */
    public static class WidgetTypes {
        public static final String AREA = "areaWidgetType";
        public static final String SOS = "sosWidgetType";
        public static final String OUTPUT = "outputWidgetType";
    }

    /**
     * Declared without static, but its members are compile-time constant strings, so they are
     * still read as Constants.Paths.X without an instance. Each begins with a slash; only
     * PASSWORD_RESET also ends with one.
     */
    public class Paths {
        public static final String PASSWORD_RESET = "/password/reset/";
        public static final String ACTIVATE = "/activate";
        public static final String REGISTER = "/register";
    }

    /**
     * Values that tell which kind of sub-action is meant, one for a token and one for a log.
     */
    public static class SubActions {
        public static final String fcmToken = "fcmTokenSubAction";
        public static final String log = "logSubAction";
    }

    /**
     * Setting names for values kept between runs, such as the region backend url, icon set
     * versions, language, date format and the last SDK and alert channel versions seen.
     */
    public static class SettingParams {
        public static final String regionBackendUrl = "region-backend-url-setting";
        public static final String pgmIconsVersion = "pgm-icons-version";
        public static final String reactionIconsVersion = "reactions-icons-version";
        public static final String sensorIconsVersion = "sensor-icons-version";
        /**
         * A suffix, not a full name: "pgm" plus it gives pgmIconsVersion ("pgm-icons-version"),
         * and "reactions" plus it gives reactionIconsVersion.
         */
        public static final String iconsVersion = "-icons-version";
        public static final String currentLanguage = "currently-selected-language";
        public static final String hasPresentedDndMessage = "has-presented-dnd-message";
        public static final String dateTimeFormat = "date-time-format-setting";
        public static final String lastAndroidVersion = "last-version-of-android-sdk";
        public static final String firstTimeLocationPermission = "first-time-asking-location-permission";
        public static final String lastAlertChannelVersion = "last-version-of-alert-notification-channel";
    }
}
