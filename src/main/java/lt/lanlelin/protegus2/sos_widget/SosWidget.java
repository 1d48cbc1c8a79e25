package lt.lanlelin.protegus2.sos_widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Utils;

/**
 * An SOS widget provider class, defines the base
 * behavior of how the SOS widget is to interact with the
 * application, via Intents.
 */
public class SosWidget extends AppWidgetProvider {
    /**
     * Updates the views of a single SOS widget and binds its click to the SOS activity.
     *
     * @param context          The context within which the receiver is running.
     * @param appWidgetManager widget manager
     * @param appWidgetId      id of updated widget.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Each widget's settings live in a preferences file named after its id, for example
        // "lt.lanlelin.protegus2.widget.42".
        String name = "lt.lanlelin.protegus2.widget."+appWidgetId;
        int flags = 0;
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Widgets without a configured target are left unchanged.
        if(preferences.getInt("targetIdExtra",0)==0){
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sos_widget);
        views.setTextViewText(R.id.appwidget_text, preferences.getString("targetNameExtra", "N/A"));
        Intent openActivity = new Intent(context, SosActionActivity.class);
        // NEW_TASK is needed because the activity is launched from the widget host rather than
        // from an activity.
        openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openActivity.putExtra("androidWidgetidExtra", appWidgetId);
        openActivity.setAction("handleWidget");
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass 0 flags.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent forPendingIntent = PendingIntent.getActivity(context, Utils.getID(context), openActivity, flags);
        // Tapping either the icon or the label opens the SOS activity.
        views.setOnClickPendingIntent(R.id.widget_icon, forPendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, forPendingIntent);
        views.setImageViewResource(R.id.widget_icon,R.drawable.sos);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is updated on its own, and unconfigured ids are skipped.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId:appWidgetIds) {
            // When the user deletes the widget, delete the preference associated with it.
            String nameInt = "lt.lanlelin.protegus2.widget."+appWidgetId;
            SharedPreferences.Editor editor = context.getSharedPreferences(nameInt, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
        }
    }
}
