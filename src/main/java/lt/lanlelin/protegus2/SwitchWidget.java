/*
 * Drives home-screen switch widgets, each bound to one output whose id, name, state and icon
 * number sit in that widget's own preferences file. onUpdate draws every widget from its file and
 * starts GetOutputStatus for it, and a tap on a widget starts SetOutputStatus. Replies come back
 * as OUTPUT_WIDGET broadcasts to onReceive, which stores the new state and icon through
 * updateWidget and redraws. updateWidgetByPgm does the same for every widget bound to one output,
 * and onDeleted empties the file.
 */
package lt.lanlelin.protegus2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import lt.lanlelin.protegus2.services.GetOutputStatus;
import lt.lanlelin.protegus2.services.SetOutputStatus;

/**
 * Home-screen switch for one output. Each widget keeps its output in its own preferences file,
 * "lt.lanlelin.protegus2.widget." plus its widget id, as SwitchWidgetConfigureActivity saves it.
 * AppContext also registers this provider for the "output.widget" replies of the output services.
 */
public class SwitchWidget extends AppWidgetProvider {

    /**
     * Everything drawn comes from the stored preferences. A targetId of 0 means the widget holds
     * no output yet, or its file was cleared, so no views are pushed and the launcher keeps what
     * it showed before.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences(Constants.widget_PREFIX + appWidgetId, Context.MODE_PRIVATE);
        int targetId = pref.getInt(Constants.Extras.targetId, 0);
        if (targetId == 0)
            return;
        boolean on = pref.getBoolean(Constants.Extras.pgmState, false);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);
        views.setTextViewText(R.id.appwidget_text, pref.getString(Constants.Extras.targetName, "N/A"));
        // A downloaded files/pgm/<icon>/on|off/icon.png replaces the bundled on/off icon.
        Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/pgm/" + pref.getString(Constants.Extras.iconId, "0") + (on ? "/on" : "/off") + "/icon.png");
        // decodeFile gives null when the file is missing or can't be decoded, and then the bundled
        // icon is used. For example, icon number "3" in the on state reads
        // files/pgm/3/on/icon.png; with no stored number the "0" folder is tried.
        if (icon != null) {
            views.setImageViewBitmap(R.id.widget_icon, icon);
        } else {
            views.setImageViewResource(R.id.widget_icon, on ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);
        }

        // The widget id travels with the output id so that the service's reply can be routed back
        // to this one widget in onReceive.
        Intent intent = new Intent(context, SetOutputStatus.class);
        intent.setAction("set");
        intent.putExtra(Constants.Extras.targetId, targetId);
        intent.putExtra(Constants.Extras.WIDGET_ID, appWidgetId);
        // Extras don't count when Android decides two PendingIntents are the same, so the request
        // code is the only field here that can tell different widgets' taps apart. FLAG_IMMUTABLE
        // keeps the extras exactly as set here.
        PendingIntent pendingIntent = PendingIntent.getService(context, Utils.getID(context), intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Stores the new state in one widget and redraws it. A null icon keeps the stored one.
     */
    private static void updateWidget(Context context, int appWidgetId, boolean on, Object iconNumber) {
        // apply() writes the in-memory preferences at once, so updateAppWidget, which reads the
        // same file straight after, already sees the new state.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.widget_PREFIX + appWidgetId, Context.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.Extras.pgmState, on);
        // The icon arrives as a raw extra, so its type is open; String.valueOf turns an Integer 5
        // into "5", which is the folder name updateAppWidget builds into the icon path.
        if (iconNumber != null)
            editor.putString(Constants.Extras.iconId, String.valueOf(iconNumber));
        editor.apply();
        updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
    }

    public static void updateWidgetByPgm(Context context, int pgmId, boolean on, int iconNumber) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Several widgets may show the same output, and each of them is updated. The check for a
        // non-zero targetId keeps a pgmId of 0 from matching widgets that were never set up.
        for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, SwitchWidget.class))) {
            int targetId = context.getSharedPreferences(Constants.widget_PREFIX + widgetId, Context.MODE_PRIVATE).getInt(Constants.Extras.targetId, 0);
            if (targetId != 0 && targetId == pgmId)
                updateWidget(context, widgetId, on, iconNumber);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, such as the system's update or delete broadcasts, goes to
        // AppWidgetProvider's own handling, which calls onUpdate or onDeleted.
        if (!Constants.Broadcasts.OUTPUT_WIDGET.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        // Only replies for a widget that carry no error change what it shows.
        int widgetId = intent.getIntExtra(Constants.Extras.WIDGET_ID, 0);
        if (widgetId == 0 || intent.hasExtra(Constants.Extras.ERROR) || intent.hasExtra(Constants.Extras.connectionError) || intent.hasExtra(Constants.Extras.requestError))
            return;
        // A missing state counts as off. When the reply has no icon, get returns null and the
        // stored icon stays.
        updateWidget(context, widgetId, intent.getBooleanExtra(Constants.Extras.pgmState, false), intent.getExtras().get(Constants.Extras.iconId));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget is drawn at once from its stored values; the fresh state comes later through
        // the status reply to onReceive. Unset widgets are skipped so that no request is made for
        // output 0.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            int targetId = context.getSharedPreferences(Constants.widget_PREFIX + appWidgetId, Context.MODE_PRIVATE).getInt(Constants.Extras.targetId, 0);
            if (targetId == 0)
                continue;
            Intent status = new Intent(context, GetOutputStatus.class);
            status.setAction("get");
            status.putExtra(Constants.Extras.targetId, targetId);
            status.putExtra(Constants.Extras.WIDGET_ID, appWidgetId);
            context.startService(status);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // clear() removes every key in this widget's file, so a later lookup of its targetId
            // yields 0.
            context.getSharedPreferences(Constants.widget_PREFIX + appWidgetId, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
