/*
 * Handles Firebase Cloud Messaging callbacks: a new token and a log line are relayed as local
 * broadcasts, and each data message is routed by its type field. pgm and area messages update
 * home-screen widgets through SwitchWidget and AreaWidget. Any other type becomes a system
 * notification whose channel, sound, large icon and tap target come from the message fields. A
 * counter in shared preferences is advanced for every data message and serves as both the
 * notification id and the pending-intent request code.
 */
package lt.lanlelin.protegus2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import lt.lanlelin.protegus2.AreaWidget;
import lt.lanlelin.protegus2.FullscreenActivity;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.SwitchWidget;

public class FcmService extends FirebaseMessagingService {
    /**
     * Shared by every service instance in the process and filled lazily under Android 8+; the
     * branch for older versions never touches it.
     */
    private static NotificationManager notifManager;

    @Override
    public void onNewToken(String s) {
        // Relays the new token to in-process receivers under fcmTokenSubAction; nothing is stored
        // here, and LocalBroadcastManager does not queue, so the token reaches only receivers
        // registered at that moment.
        Intent broadcastFcmToken = new Intent("lt.lanlelin.protegus2.general").putExtra("subAction", "fcmTokenSubAction")
                .putExtra("fcmTokenExtra", s);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastFcmToken);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Only the data map is read, so a message with an empty data map is dropped before any
        // logging or routing.
        if(remoteMessage.getData().isEmpty()) return;
        Intent broadcastLog = new Intent("lt.lanlelin.protegus2.general").putExtra("subAction", "logSubAction")
                .putExtra("tagExtra", "FcmService")
                .putExtra("messageExtra", "Gavom push: " + remoteMessage.getFrom());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastLog);


        sendNotification(remoteMessage.getData());
    }

    private void sendNotification(Map<String, String> msg) {
        // The stored counter wraps after 500: an unset preference gives 1, a stored 499 gives 500,
        // and a stored 500 gives 0. Ids therefore cycle through 0 to 500 and repeat every 501
        // messages.
        int nextNotificationId = 0;
        final SharedPreferences sharedPref = Settings.get();

        int notificationId = sharedPref.getInt("notification_id", 0);
        if (notificationId >= 500) {
            nextNotificationId = 0;
        } else {
            nextNotificationId = notificationId + 1;
        }
        // Saved with apply() before the type is checked, so widget-only pgm and area messages
        // advance the counter as well.
        sharedPref.edit().putInt("notification_id", nextNotificationId).apply();

        // Map.get can still return null for a key that is present, hence the extra check; a
        // missing or null type ends in the notification branch.
        String type = msg.containsKey("type") ? msg.get("type") : "";

        if (type == null) {
            type = "";
        }
        // A pgm message without an id is ignored. on is true only for the exact string "1", and a
        // missing or empty icon_number becomes 0: {type=pgm, id=7, on=1} calls
        // updateWidgetByPgm(context, 7, true, 0).
        if (type.contentEquals("pgm")) {
            if (!msg.containsKey("id")) {
                return;
            }
            // An id key mapped to null gives 0; a non-numeric id or icon_number makes parseInt
            // throw NumberFormatException out of this method.
            int id = msg.containsKey("id") && msg.get("id") != null ? Integer.parseInt(Objects.requireNonNull(msg.get("id"))) : 0;
            boolean on = msg.containsKey("on") && msg.get("on") != null ? Objects.requireNonNull(msg.get("on")).contentEquals("1") : false;
            String icon_number = msg.containsKey("icon_number") ? msg.get("icon_number") : "";

            if (icon_number == null || icon_number.contentEquals("")) {
                icon_number = "0";
            }

            Context outputWidgetContext = getApplicationContext();
            SwitchWidget.updateWidgetByPgm(outputWidgetContext, id, on, Integer.parseInt(icon_number));

            return;
        } else if (type.contentEquals("area")) {
            if (!msg.containsKey("id")) {
                return;
            }
            int id = msg.containsKey("id") && msg.get("id") != null ? Integer.parseInt(Objects.requireNonNull(msg.get("id")))  : 0;
            String alarmedValue = msg.containsKey("alarmed") && msg.get("alarmed") != null ? msg.get("alarmed") : "";
            // Flags accept exactly "1" or "true"; contentEquals is case-sensitive, so "TRUE" or
            // "yes" reads as false.
            boolean alarmed = Objects.requireNonNull(alarmedValue).contentEquals("1") || alarmedValue.contentEquals("true");
            String status = msg.containsKey("status") ? msg.get("status") : "";
            // A missing or empty status becomes "0"; a non-numeric one throws at the parseInt in
            // the update call.
            status = status == null || status.contentEquals("") ? "0" : status;
            boolean is_area_bound_to_pgm = msg.containsKey("is_bound_to_pgm") && msg.get("is_bound_to_pgm") != null ? Objects.requireNonNull(msg.get("is_bound_to_pgm")).contentEquals("1") || Objects.requireNonNull(msg.get("is_bound_to_pgm")).contentEquals("true") : false;
            boolean is_pgm_enabled = msg.containsKey("pgm_enabled") && msg.get("pgm_enabled") != null ? Objects.requireNonNull(msg.get("pgm_enabled")).contentEquals("1") || Objects.requireNonNull(msg.get("pgm_enabled")).contentEquals("true") : false;
            String status_by_name = msg.containsKey("last_person_name") ? msg.get("last_person_name") : "";
            // status_time is read as a base-10 long that defaults to 0; last_person_name is passed
            // as null when its key maps to null.
            long status_by_time = msg.containsKey("status_time") && msg.get("status_time") !=null ? Long.parseLong(Objects.requireNonNull(msg.get("status_time")), 10) : 0;
            Context areaWidgetContext = getApplicationContext();
            if (areaWidgetContext == null) {
                return;
            }
            AreaWidget.updateWidgetByArea(areaWidgetContext, id, alarmed, Integer.parseInt(status), is_area_bound_to_pgm, is_pgm_enabled, status_by_time, status_by_name);
            return;
        } else {
            // Any other type, including none, posts a notification. message and icon default to
            // empty strings, while systemName, sound, customSound and isCritical stay null when
            // absent, which the checks below treat as unset.
            String message = msg.containsKey("message") ? msg.get("message") : "";
            String iconId = msg.containsKey("icon") ? msg.get("icon") : "";
            String systemName = msg.containsKey("systemName") ? msg.get("systemName") : null;
            String playSound = msg.containsKey("sound") ? msg.get("sound") : null;
            String customSound = msg.containsKey("customSound") ? msg.get("customSound") : null;
            String isCritical = msg.containsKey("isCritical") ? msg.get("isCritical") : null;

            NotificationCompat.Builder builder;
            Uri soundUri = null;
            // Sound is requested only by the exact string "true". A customSound equal to
            // customSound.wav swaps the default tone for the bundled alert resource; any other
            // non-null value keeps the default tone in soundUri.
            if (playSound != null && playSound
                    .contentEquals(("true"))) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (customSound != null && customSound
                        .equals("customSound.wav")) {
                    soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                }
            }
            // From Android 8 the channel decides sound, importance and Do Not Disturb behaviour,
            // so the channel picked below decides what is heard; each channel is created only when
            // getNotificationChannel reports it missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notifManager == null) {
                    notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (notifManager == null) {
                    return;
                }
                String channelId = "protegus_3_ch";

                // This channel id is deleted on every notification; the variable is then reused
                // for the versioned alert channel name.
                notifManager.deleteNotificationChannel(channelId);
                if (notifManager.getNotificationChannel("protegus_3_sound") == null) {
                    // High importance with the system default sound; it is used when sound is
                    // requested without customSound.
                    NotificationChannel defaultSound =
                            new NotificationChannel("protegus_3_sound", "Notifications (Phone default sound)", NotificationManager.IMPORTANCE_HIGH);
                    defaultSound.setDescription("");
                    notifManager.createNotificationChannel(defaultSound);
                }
                if (notifManager.getNotificationChannel("protegus_3_muted") == null) {
                    // setSound(null, null) silences this channel; it is used whenever sound is not
                    // "true".
                    NotificationChannel stickynotify =
                            new NotificationChannel("protegus_3_muted", "Notifications (No sound)", NotificationManager.IMPORTANCE_DEFAULT);
                    stickynotify.setDescription("");
                    stickynotify.setSound(null, null);
                    notifManager.createNotificationChannel(stickynotify);
                }
                // The alert channel id carries a version stored in settings, and version 0 means
                // protegus_3_alert. If that channel is missing, the next version is created and
                // saved: a stored 2 with protegus_3_alert_2 missing creates protegus_3_alert_3 and
                // stores 3.
                int last_channel_version = Settings.get().getInt("last-version-of-alert-notification-channel", 0);
                channelId = "protegus_3_alert" + (last_channel_version == 0 ? "" : "_" + last_channel_version);
                if (notifManager.getNotificationChannel(channelId) == null) {
                    last_channel_version++;
                    channelId = "protegus_3_alert_" + last_channel_version;
                    NotificationChannel customSoundNotif =
                            new NotificationChannel(channelId, "Notifications (Alert sound)", NotificationManager.IMPORTANCE_HIGH);
                    customSoundNotif.setDescription("");
                    Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                    customSoundNotif.setSound(alarmSound, null);
                    notifManager.createNotificationChannel(customSoundNotif);
                    Settings.set("last-version-of-alert-notification-channel", last_channel_version);
                }
                // Created only on Android 13+, and the builder below selects it only under that
                // same check.
                if (notifManager.getNotificationChannel("protegus_3_alert_critical") == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        NotificationChannel criticalCustomSoundNotif =
                                new NotificationChannel("protegus_3_alert_critical", "Critical (Alert sound)", NotificationManager.IMPORTANCE_HIGH);
                        criticalCustomSoundNotif.setDescription("Notifications bypassing Do Not Disturb mode.");
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
                        criticalCustomSoundNotif.setSound(alarmSound, audioAttributes);
                        criticalCustomSoundNotif.setBypassDnd(true);// plays even in Do Not Disturb mode
                        notifManager.createNotificationChannel(criticalCustomSoundNotif);
                    }
                }
                // Channel choice: sound with any non-null customSound uses the versioned alert
                // channel, or the critical one when isCritical is exactly "true" on Android 13+.
                // Sound without customSound uses protegus_3_sound, and no sound uses
                // protegus_3_muted.
                if (soundUri != null) {
                    if (customSound != null) { // channel already created
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isCritical != null && isCritical.equals("true")) {//critical
                            builder = new NotificationCompat.Builder(this, "protegus_3_alert_critical");
                        } else {
                            builder = new NotificationCompat.Builder(this, channelId);
                        }
                    } else {// play default sound, not the alert sound
                        builder = new NotificationCompat.Builder(this, "protegus_3_sound");
                    }
                    builder.setSound(soundUri);
                } else {
                    builder = new NotificationCompat.Builder(this, "protegus_3_muted");
                }
            } else {
                // Before Android 8 there are no channels, so the channel-less constructor is used
                // and any sound is set on the notification itself.
                builder = new NotificationCompat.Builder(this);
                if (soundUri != null) {
                    builder.setSound(soundUri);
                }
            }
            // Auto-cancel removes the notification once it is tapped; the title falls back to the
            // app name when systemName is absent.
            builder.setContentText(message)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
            if (systemName != null) {
                builder.setContentTitle(systemName);
            } else {
                builder.setContentTitle(getResources().getString(R.string.app_name));
            }
            // The large icon starts as the launcher icon. On Android 6+ it is replaced by
            // filesDir/reactions/<icon>/icon.png when that file exists and decodes, and a failed
            // decode keeps the launcher icon.
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                File pubDir = new File(getApplication().getFilesDir() + "/reactions/" + iconId);
                if (pubDir.exists() && pubDir.isDirectory()) {
                    File pubFile = new File(pubDir.getPath() + "/icon.png");
                    if (pubFile.exists()) {
                        Bitmap iconBitmapTemp = BitmapFactory.decodeFile(pubFile.getPath());
                        if (iconBitmapTemp != null) {
                            iconBitmap = iconBitmapTemp;
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On Android 7+ only a non-square bitmap is resized, stretched without
                    // filtering to the system large-icon width and height; a square one keeps its
                    // own size.
                    if (iconBitmap.getWidth() != iconBitmap.getHeight()) {
                        int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
                        int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, width, height, false);
                    }
                }
            }
            builder.setLargeIcon(iconBitmap);
            // BigTextStyle lets long messages expand instead of being cut to one line.
            setNotificationStyle(builder, message);

            // A tap target is set only for a non-empty path: FullscreenActivity opens with action
            // open, the path and path_from_notification, and any activities above it in an
            // existing task are cleared.
            if (msg.containsKey("path")) {
                String path = msg.get("path");
                if (path != null && !path.isEmpty()) {
                    Context pendingIntentContext = getApplicationContext();
                    if (pendingIntentContext != null) {
                        Intent intent = new Intent(this, FullscreenActivity.class);
                        intent.setAction("open");
                        intent.putExtra("path", path);
                        intent.putExtra("path_from_notification", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(pendingIntentContext);
                        stackBuilder.addNextIntent(intent);
                        // nextNotificationId doubles as the request code, so live notifications
                        // keep separate PendingIntents; when an id recurs after wrap-around,
                        // FLAG_UPDATE_CURRENT swaps in the new extras. Android 12+ requires a
                        // mutability flag here.
                        PendingIntent pendingIntent = stackBuilder.getPendingIntent(nextNotificationId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntent);
                    }
                }
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm == null) {
                return;
            }
            Notification notification = builder.build();
            // The path is also written into the built notification's extras, so code reading the
            // posted notification sees it without the intent.
            if (msg.containsKey("path")) {
                String path = msg.get("path");
                if(path != null && !path.isEmpty()){
                notification.extras.putString("path", path);
                notification.extras.putBoolean("path_from_notification", true);}
            }
            // Below N, right_icon is hidden in each layout that exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (notification.contentView != null) {
                    notification.contentView.setViewVisibility(R.id.right_icon, View.INVISIBLE);
                }
                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(R.id.right_icon, View.INVISIBLE);
                }
                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(R.id.right_icon, View.INVISIBLE);
                }
            }
            // Posting under an id already in use replaces that notification rather than adding
            // another.
            nm.notify(nextNotificationId, notification);
        }
    }

    private void setNotificationStyle(NotificationCompat.Builder builder, String notificationText) {
        NotificationCompat.BigTextStyle bigTextStyle =
                new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationText);
        builder.setStyle(bigTextStyle);
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly when it has one. Otherwise it draws the
     * drawable into a new ARGB_8888 bitmap of its intrinsic size, or 1x1 when that size is unknown
     * or zero, as with a plain colour drawable.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * True when the interruption filter is priority-only, alarms-only or none; below Android 6, or
     * with no NotificationManager, it returns false.
     */
    public boolean isDndModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                return interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL && interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private int getSmallIcon() {
        return R.drawable.notif_icon;
    }
}
