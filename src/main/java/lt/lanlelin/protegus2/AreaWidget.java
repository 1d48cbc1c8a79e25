/*
 * Renders and refreshes home-screen widgets that show an alarm area's state and offer arm, disarm,
 * stay and sleep or away buttons. State flows one way: updateWidgetByArea and updateWidget write
 * new values into the widget's preferences file and broadcast ACTION_APPWIDGET_UPDATE. The
 * platform delivers that broadcast to onUpdate, which calls updateAppWidget to read the file back
 * and build the RemoteViews. onAppWidgetOptionsChanged stores the widget's size so updateAppWidget
 * can pick a layout, and onDeleted empties the file. A widget whose file has no target id is not
 * redrawn by these methods, and updateWidget leaves its stored state alone.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Home-screen widget for one alarm area. Each placed widget keeps its own state in a private
 * preferences file named "lt.lanlelin.protegus2.widget." plus its widget id. Views are always rebuilt
 * from that file.
 */
public class AreaWidget extends AppWidgetProvider {

    /**
     * Reads the stored values for one widget and picks a layout from its size. It then fills the
     * name, last-person and time labels, styles the four state buttons around the stored current
     * state and wires their taps. The RemoteViews is built fresh and replaces what the widget
     * showed, so views not set here keep the layout's defaults.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        SharedPreferences pref = context.getSharedPreferences("lt.lanlelin.protegus2.widget." + appWidgetId, Context.MODE_PRIVATE);
        // A target id of 0 is the default for a file that was never written or was cleared by
        // onDeleted, so such a widget is left as the platform last showed it.
        int targetIdExtra = pref.getInt("targetIdExtra", 0);
        if (targetIdExtra == 0)
            return;
        // Defaults apply until the size is written by onAppWidgetOptionsChanged: two columns and a
        // stored max height of 0. noStaySleepExtra defaults to true, which selects a two-button
        // layout in every branch below.
        int widgetSizeInColumnsExtra = pref.getInt("widgetSizeInColumnsExtra", 2);
        int widgetSizeInRowPxMaxExtra = pref.getInt("widgetSizeInRowPxMaxExtra", 0);
        boolean noStaySleepExtra = pref.getBoolean("noStaySleepExtra", true);
        String targetNameExtra = pref.getString("targetNameExtra", "N/A");
        boolean areaIdAlarmedExtra = pref.getBoolean("areaIdAlarmedExtra", false);
        // The icon id is kept as a string. The default "0" equals none of "1" to "4", so every
        // button is drawn as an available action and the mini status views keep their layout
        // defaults.
        String widgetIconIdExtra = pref.getString("widgetIconIdExtra", "0");
        boolean areaIsBoundToPgmExtra = pref.getBoolean("areaIsBoundToPgmExtra", false);
        boolean pgmIsEnabledExtra = pref.getBoolean("pgmIsEnabledExtra", false);
        boolean oldAreaBoundToPgmExtra = pref.getBoolean("oldAreaBoundToPgmExtra", false);
        boolean useAwayExtra = pref.getBoolean("useAwayExtra", false);
        long areaStatusTimeExtra = pref.getLong("areaStatusTimeExtra", 0);
        String areaLastPersonToOpenCloseExtra = pref.getString("areaLastPersonToOpenCloseExtra", "");

        RemoteViews views;
        // When Utils.DipToPx(140) is larger than the converted stored max height, a one-row layout
        // showing only the plain name is used; otherwise a two-row layout with person and time
        // labels is used.
        if (Utils.DipToPx(140, context) > Utils.DipToPx(widgetSizeInRowPxMaxExtra, context)) {
            // In one row, a two-column widget always gets the two-button layout; other column
            // counts get four buttons only when noStaySleepExtra is false.
            if (widgetSizeInColumnsExtra == 2) {
                views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r1_2b);
            } else {
                if (noStaySleepExtra) {
                    views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r1_2b);
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r1_4b);
                }
            }
            views.setTextViewText(R.id.area_widget_name_text, targetNameExtra);

        } else {
            // In two rows, two columns hide the last-person label and show only the secondary time
            // label. Three columns show the person and the secondary time. Any other column count
            // shows the person and the primary time label instead.
            if (widgetSizeInColumnsExtra == 2) {
                views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r2_2b);
                views.setViewVisibility(R.id.areaWidgetLastPersonLab, View.GONE);
                views.setViewVisibility(R.id.areaWidgetLastStatusTimeLab, View.GONE);
                views.setViewVisibility(R.id.areaWidgetLastStatusTimeSecondaryLab, View.VISIBLE);
            } else {
                if (widgetSizeInColumnsExtra == 3) {
                    if (noStaySleepExtra) {
                        views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r2_2b);
                    } else {
                        views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r2_4b);
                    }
                    views.setViewVisibility(R.id.areaWidgetLastPersonLab, View.VISIBLE);
                    views.setViewVisibility(R.id.areaWidgetLastStatusTimeLab, View.GONE);
                    views.setViewVisibility(R.id.areaWidgetLastStatusTimeSecondaryLab, View.VISIBLE);
                } else {
                    if (noStaySleepExtra) {
                        views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r2_2b);
                    } else {
                        views = new RemoteViews(context.getPackageName(), R.layout.area_widget_r2_4b);
                    }
                    views.setViewVisibility(R.id.areaWidgetLastPersonLab, View.VISIBLE);
                    views.setViewVisibility(R.id.areaWidgetLastStatusTimeLab, View.VISIBLE);
                    views.setViewVisibility(R.id.areaWidgetLastStatusTimeSecondaryLab, View.GONE);
                }
            }
            // Only the two-row layouts add the trailing " >" to the name.
            views.setTextViewText(R.id.area_widget_name_text, targetNameExtra + " >");
            // An empty name blanks the label rather than showing a bare prefix; otherwise the
            // translated general.by text is put before the name.
            if (areaLastPersonToOpenCloseExtra.contentEquals(""))
                views.setTextViewText(R.id.areaWidgetLastPersonLab, "");
            else
                views.setTextViewText(R.id.areaWidgetLastPersonLab, Settings.getTranslation("general.by") + " " + areaLastPersonToOpenCloseExtra);

            // A status time of 0 means none is known and clears both time labels. Otherwise the
            // value is in seconds and is multiplied by 1000 into the milliseconds Date expects, so
            // 1,700,000,000 becomes 1,700,000,000,000.
            if (areaStatusTimeExtra == 0) {
                views.setTextViewText(R.id.areaWidgetLastStatusTimeLab, "");
                views.setTextViewText(R.id.areaWidgetLastStatusTimeSecondaryLab, "");
            } else {
                String dateTimeString_hour_minute;
                // The date-time-format-setting picks the clock style. 0 follows the device's time
                // format. Values 1, 2 and any negative value give 24-hour HH:mm. Values of 3 and
                // above give 12-hour time with an AM/PM marker, so 14:05 shows as 02:05 PM.
                int dateTimeFormat = Settings.get().getInt("date-time-format-setting", 0);
                if (dateTimeFormat == 0) {
                    dateTimeString_hour_minute = DateFormat.getTimeFormat(context).format(new Date(areaStatusTimeExtra * 1000L));
                } else if (dateTimeFormat < 3) {
                    dateTimeString_hour_minute = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(areaStatusTimeExtra * 1000L));
                } else {
                    dateTimeString_hour_minute = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(areaStatusTimeExtra * 1000L));
                }
                // Both time labels get the same text; the visibility chosen above decides which
                // one appears.
                views.setTextViewText(R.id.areaWidgetLastStatusTimeLab, dateTimeString_hour_minute);
                views.setTextViewText(R.id.areaWidgetLastStatusTimeSecondaryLab, dateTimeString_hour_minute);
            }

        }

        // This branch runs when the area is bound to a disabled PGM, or was bound before and no
        // longer is. The four buttons get the icon Utils.setAreaIcon gives for state "-1" and lose
        // their taps. Only the name keeps a link, and the method returns before any button label,
        // background or mini status is set.
        if ((areaIsBoundToPgmExtra && !pgmIsEnabledExtra) || (oldAreaBoundToPgmExtra && !areaIsBoundToPgmExtra)) {
            setIcon(views, areaIdAlarmedExtra, "-1", context, R.id.areaWidgetArmBtn);
            setIcon(views, areaIdAlarmedExtra, "-1", context, R.id.areaWidgetDisarmBtn);
            setIcon(views, areaIdAlarmedExtra, "-1", context, R.id.areaWidgetStayBtn);
            setIcon(views, areaIdAlarmedExtra, "-1", context, R.id.areaWidgetSleepBtn);
            views.setOnClickPendingIntent(R.id.areaWidgetArmBtn, null);
            views.setOnClickPendingIntent(R.id.areaWidgetDisarmBtn, null);
            views.setOnClickPendingIntent(R.id.areaWidgetSleepBtn, null);
            views.setOnClickPendingIntent(R.id.areaWidgetStayBtn, null);


            Intent intent;
            PendingIntent pendingIntent;
            // Tapping the name opens FullscreenActivity on the area's page under
            // Settings.frontendUrl(). FLAG_ACTIVITY_NEW_TASK is needed because a PendingIntent
            // activity starts outside any existing activity.
            intent = new Intent(context, FullscreenActivity.class);
            intent.putExtra("path", Settings.frontendUrl() + "/area/view/" + targetIdExtra);
            intent.putExtra("path_from_notification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("open");
            // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0 instead.
            pendingIntent = PendingIntent.getActivity(context, Utils.getID(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            views.setOnClickPendingIntent(R.id.area_widget_name_text, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }


        // Id "2" is the state the arm button stands for. When the current state differs, the
        // button is an action. Tapping it starts AreaActionActivity with newAreaStateExtra "2",
        // the current icon id, the alarm and PGM flags and this widget id. The button uses the _st
        // backgrounds and the setArm label.
        if (!widgetIconIdExtra.contentEquals("2")) {// if iconId is != arm
            Intent intent = new Intent(context, AreaActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("widgetIconIdExtra", widgetIconIdExtra);
            intent.putExtra("newAreaStateExtra", "2");
            intent.putExtra("androidWidgetidExtra", appWidgetId);
            intent.putExtra("areaIdAlarmedExtra", areaIdAlarmedExtra);
            intent.putExtra("targetIdExtra", targetIdExtra);
            intent.putExtra("widgetTypeExtra", "areaWidgetType");
            intent.putExtra("areaIsBoundToPgmExtra", areaIsBoundToPgmExtra);
            intent.putExtra("pgmIsEnabledExtra", pgmIsEnabledExtra);
            intent.setAction("handleWidget");
            // PendingIntents are matched without their extras, and the four button intents share
            // component and action. They stay apart only through the request code from
            // Utils.getID. Without FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps
            // its old extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Utils.getID(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            views.setOnClickPendingIntent(R.id.areaWidgetArmBtn, pendingIntent);

            views.setTextViewText(R.id.areaWidgetArmLab, Settings.getTranslation("systems.statuses.area.setArm"));
            views.setImageViewResource(R.id.areaWidgetArmLeftBk, R.drawable.btn_left_st);
            views.setImageViewResource(R.id.areaWidgetArmCenterBk, R.drawable.btn_center_st);
            views.setImageViewResource(R.id.areaWidgetArmRightBk, R.drawable.btn_right_st);
            views.setImageViewResource(R.id.areaWidgetArmBtn, R.drawable.arm);
        } else {
            // When arm is already the current state, the button gets no tap action, the _tg
            // backgrounds and the alarmed icon if the area is alarmed. It also sets the mini
            // status image and label.
            views.setOnClickPendingIntent(R.id.areaWidgetArmBtn, null);
            views.setTextViewText(R.id.areaWidgetArmLab, Settings.getTranslation("systems.statuses.area.arm"));
            views.setImageViewResource(R.id.areaWidgetArmLeftBk, R.drawable.btn_left_tg);
            views.setImageViewResource(R.id.areaWidgetArmCenterBk, R.drawable.btn_center_tg);
            views.setImageViewResource(R.id.areaWidgetArmRightBk, R.drawable.btn_right_tg);

            if (areaIdAlarmedExtra) {
                views.setImageViewResource(R.id.areaWidgetArmBtn, R.drawable.arm_alarmed);
            } else {
                views.setImageViewResource(R.id.areaWidgetArmBtn, R.drawable.arm_tg);
            }
            views.setImageViewResource(R.id.areaWidgetMiniStatusImg, R.drawable.arm_mini);
            views.setTextViewText(R.id.areaWidgetMiniStatusLab, Settings.getTranslation("systems.statuses.area.arm"));
        }

        // The disarm button follows the same rule for state "1", except that its current-state
        // icon has no alarmed variant.
        if (!widgetIconIdExtra.contentEquals("1")) {
            Intent intent = new Intent(context, AreaActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("widgetIconIdExtra", widgetIconIdExtra);
            intent.putExtra("newAreaStateExtra", "1");
            intent.putExtra("androidWidgetidExtra", appWidgetId);
            intent.putExtra("areaIdAlarmedExtra", areaIdAlarmedExtra);
            intent.putExtra("targetIdExtra", targetIdExtra);
            intent.putExtra("widgetTypeExtra", "areaWidgetType");
            intent.putExtra("areaIsBoundToPgmExtra", areaIsBoundToPgmExtra);
            intent.putExtra("pgmIsEnabledExtra", pgmIsEnabledExtra);
            intent.setAction("handleWidget");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Utils.getID(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            views.setOnClickPendingIntent(R.id.areaWidgetDisarmBtn, pendingIntent);

            views.setTextViewText(R.id.areaWidgetDisarmLab, Settings.getTranslation("systems.statuses.area.setOff"));
            views.setImageViewResource(R.id.areaWidgetDisarmLeftBk, R.drawable.btn_left_st);
            views.setImageViewResource(R.id.areaWidgetDisarmCenterBk, R.drawable.btn_center_st);
            views.setImageViewResource(R.id.areaWidgetDisarmRightBk, R.drawable.btn_right_st);
            views.setImageViewResource(R.id.areaWidgetDisarmBtn, R.drawable.disarm);
        } else {
            views.setOnClickPendingIntent(R.id.areaWidgetDisarmBtn, null);
            views.setTextViewText(R.id.areaWidgetDisarmLab, Settings.getTranslation("systems.statuses.area.off"));
            views.setImageViewResource(R.id.areaWidgetDisarmLeftBk, R.drawable.btn_left_tg);
            views.setImageViewResource(R.id.areaWidgetDisarmCenterBk, R.drawable.btn_center_tg);
            views.setImageViewResource(R.id.areaWidgetDisarmRightBk, R.drawable.btn_right_tg);

            views.setImageViewResource(R.id.areaWidgetMiniStatusImg, R.drawable.disarm_mini);
            views.setImageViewResource(R.id.areaWidgetDisarmBtn, R.drawable.disarm_tg);
            views.setTextViewText(R.id.areaWidgetMiniStatusLab, Settings.getTranslation("systems.statuses.area.off"));
        }

        // The sleep button stands for state "4". useAwayExtra only swaps its texts between the
        // sleep and away translations; the requested state stays "4".
        if (!widgetIconIdExtra.contentEquals("4")) {
            Intent intent = new Intent(context, AreaActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("widgetIconIdExtra", widgetIconIdExtra);
            intent.putExtra("newAreaStateExtra", "4");
            intent.putExtra("androidWidgetidExtra", appWidgetId);
            intent.putExtra("areaIdAlarmedExtra", areaIdAlarmedExtra);
            intent.putExtra("targetIdExtra", targetIdExtra);
            intent.putExtra("widgetTypeExtra", "areaWidgetType");
            intent.putExtra("areaIsBoundToPgmExtra", areaIsBoundToPgmExtra);
            intent.putExtra("pgmIsEnabledExtra", pgmIsEnabledExtra);
            intent.setAction("handleWidget");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Utils.getID(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            views.setOnClickPendingIntent(R.id.areaWidgetSleepBtn, pendingIntent);

            if (useAwayExtra) {
                views.setTextViewText(R.id.areaWidgetSleepLab, Settings.getTranslation("systems.statuses.area.setAway"));
            } else {
                views.setTextViewText(R.id.areaWidgetSleepLab, Settings.getTranslation("systems.statuses.area.setSleep"));
            }
            views.setImageViewResource(R.id.areaWidgetSleepBtn, R.drawable.sleep);
            views.setImageViewResource(R.id.areaWidgetSleepLeftBk, R.drawable.btn_left_st);
            views.setImageViewResource(R.id.areaWidgetSleepCenterBk, R.drawable.btn_center_st);
            views.setImageViewResource(R.id.areaWidgetSleepRightBk, R.drawable.btn_right_st);
        } else {
            views.setOnClickPendingIntent(R.id.areaWidgetSleepBtn, null);
            if (areaIdAlarmedExtra) {
                views.setImageViewResource(R.id.areaWidgetSleepBtn, R.drawable.sleep_alarmed);
            } else {
                views.setImageViewResource(R.id.areaWidgetSleepBtn, R.drawable.sleep_tg);
            }
            views.setImageViewResource(R.id.areaWidgetMiniStatusImg, R.drawable.sleep_mini);
            if (useAwayExtra) {
                views.setTextViewText(R.id.areaWidgetSleepLab, Settings.getTranslation("systems.statuses.area.away"));
                views.setTextViewText(R.id.areaWidgetMiniStatusLab, Settings.getTranslation("systems.statuses.area.away"));
            } else {
                views.setTextViewText(R.id.areaWidgetSleepLab, Settings.getTranslation("systems.statuses.area.sleep"));
                views.setTextViewText(R.id.areaWidgetMiniStatusLab, Settings.getTranslation("systems.statuses.area.sleep"));
            }
            views.setImageViewResource(R.id.areaWidgetSleepLeftBk, R.drawable.btn_left_tg);
            views.setImageViewResource(R.id.areaWidgetSleepCenterBk, R.drawable.btn_center_tg);
            views.setImageViewResource(R.id.areaWidgetSleepRightBk, R.drawable.btn_right_tg);

        }

        // The stay button stands for state "3". Each branch that matches the current state writes
        // the mini status views, so exactly one of the four sets them when the icon id is "1" to
        // "4".
        if (!widgetIconIdExtra.contentEquals("3")) {
            Intent intent = new Intent(context, AreaActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("widgetIconIdExtra", widgetIconIdExtra);
            intent.putExtra("newAreaStateExtra", "3");
            intent.putExtra("androidWidgetidExtra", appWidgetId);
            intent.putExtra("areaIdAlarmedExtra", areaIdAlarmedExtra);
            intent.putExtra("targetIdExtra", targetIdExtra);
            intent.putExtra("widgetTypeExtra", "areaWidgetType");
            intent.putExtra("areaIsBoundToPgmExtra", areaIsBoundToPgmExtra);
            intent.putExtra("pgmIsEnabledExtra", pgmIsEnabledExtra);
            intent.setAction("handleWidget");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Utils.getID(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            views.setOnClickPendingIntent(R.id.areaWidgetStayBtn, pendingIntent);

            views.setTextViewText(R.id.areaWidgetStayLab, Settings.getTranslation("systems.statuses.area.setStay"));
            views.setImageViewResource(R.id.areaWidgetStayLeftBk, R.drawable.btn_left_st);
            views.setImageViewResource(R.id.areaWidgetStayCenterBk, R.drawable.btn_center_st);
            views.setImageViewResource(R.id.areaWidgetStayRightBk, R.drawable.btn_right_st);
            views.setImageViewResource(R.id.areaWidgetStayBtn, R.drawable.stay);
        } else {
            views.setOnClickPendingIntent(R.id.areaWidgetStayBtn, null);
            views.setTextViewText(R.id.areaWidgetStayLab, Settings.getTranslation("systems.statuses.area.stay"));
            views.setImageViewResource(R.id.areaWidgetStayLeftBk, R.drawable.btn_left_tg);
            views.setImageViewResource(R.id.areaWidgetStayCenterBk, R.drawable.btn_center_tg);
            views.setImageViewResource(R.id.areaWidgetStayRightBk, R.drawable.btn_right_tg);

            if (areaIdAlarmedExtra) {
                views.setImageViewResource(R.id.areaWidgetStayBtn, R.drawable.stay_alarmed);
            } else {
                views.setImageViewResource(R.id.areaWidgetStayBtn, R.drawable.stay_tg);
            }
            views.setImageViewResource(R.id.areaWidgetMiniStatusImg, R.drawable.stay_mini);
            views.setTextViewText(R.id.areaWidgetMiniStatusLab, Settings.getTranslation("systems.statuses.area.stay"));
        }

        // This is reached only when the PGM check above did not return. The name gets the same
        // link to the area page as in that early branch.
        Intent intent;
        PendingIntent pendingIntent;
        intent = new Intent(context, FullscreenActivity.class);
        intent.putExtra("path", Settings.frontendUrl() + "/area/view/" + targetIdExtra);
        intent.putExtra("path_from_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("open");
        pendingIntent = PendingIntent.getActivity(context, Utils.getID(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        views.setOnClickPendingIntent(R.id.area_widget_name_text, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Sizes arrive in dp. The column count comes from the minimum width through
     * Utils.getCellsForSize, and both heights are stored, though updateAppWidget reads only the
     * max. apply() updates the in-memory preferences at once, so the redraw below already sees the
     * new size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
// Get the widget's current min width and min/max height.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int columns = Utils.getCellsForSize(minWidth);
        SharedPreferences pref = context.getSharedPreferences("lt.lanlelin.protegus2.widget." + appWidgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("widgetSizeInRowPxMinExtra", minHeight);
        editor.putInt("widgetSizeInRowPxMaxExtra", maxHeight);
        editor.putInt("widgetSizeInColumnsExtra", columns);
        editor.apply();

        updateAppWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // This runs for the platform's own updates and for the broadcasts from updateWidget and
        // updateAllWidgets. Each widget is redrawn only from its stored file; nothing here fetches
        // new state.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clearing each deleted widget's file resets its target id to 0, so later updateWidget or
        // updateWidgetByArea calls for that id do nothing.
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            SharedPreferences pref = context.getSharedPreferences("lt.lanlelin.protegus2.widget." + appWidgetIds[i], Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.apply();
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * RemoteViews cannot carry a live view, so a throwaway ImageView receives the icon from
     * Utils.setAreaIcon and its bitmap is copied in. The drawable set there must be a
     * BitmapDrawable for the cast to succeed.
     */
    private static void setIcon(RemoteViews rv, boolean areaIdAlarmedExtra, String state, Context context, int id) {

        ImageView image = new ImageView(context);
        Utils.setAreaIcon(state, areaIdAlarmedExtra, image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        rv.setImageViewBitmap(id, bitmap);
    }

    /**
     * Saves the new state for one widget and asks for a redraw by broadcasting
     * ACTION_APPWIDGET_UPDATE to this provider, which reaches onUpdate. The int icon id is stored
     * as text, so 3 becomes "3", to match the string comparisons in updateAppWidget. Unconfigured
     * widgets return before anything is written.
     */
    public static void updateWidget(Context context, Integer appWidgetId, boolean areaIdAlarmedExtra, int widgetIconIdExtra, boolean areaIsBoundToPgmExtra, boolean pgmIsEnabledExtra) {

        SharedPreferences pref = context.getSharedPreferences("lt.lanlelin.protegus2.widget." + appWidgetId, Context.MODE_PRIVATE);
        if (pref.getInt("targetIdExtra", 0) == 0)
            return;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("widgetIconIdExtra", String.valueOf(widgetIconIdExtra));
        editor.putBoolean("areaIdAlarmedExtra", areaIdAlarmedExtra);
        editor.putBoolean("areaIsBoundToPgmExtra", areaIsBoundToPgmExtra);
        editor.putBoolean("pgmIsEnabledExtra", pgmIsEnabledExtra);
        editor.apply();

        Intent intent = new Intent(context, AreaWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int[] ids = new int[]{appWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Finds every placed widget that shows the given area. For each, it stores the status time and
     * last person, then passes the rest to updateWidget, so several widgets for one area each send
     * their own broadcast. Widgets with another target or none are skipped.
     */
    public static void updateWidgetByArea(Context context, Integer targetId, boolean areaIdAlarmedExtra, int widgetIconIdExtra, boolean areaIsBoundToPgmExtra, boolean pgmIsEnabledExtra, long areaStatusTimeExtra, String areaLastPersonToOpenClose) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), AreaWidget.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : appWidgetIds) {
            SharedPreferences pref = context.getSharedPreferences("lt.lanlelin.protegus2.widget." + widgetId, Context.MODE_PRIVATE);
            int targetIdExtra = pref.getInt("targetIdExtra", 0);
            if (targetIdExtra == 0)
                continue;
            // targetId is an Integer and is unboxed for this comparison with the stored int.
            if (targetIdExtra == targetId) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("areaStatusTimeExtra", areaStatusTimeExtra);
                editor.putString("areaLastPersonToOpenCloseExtra", areaLastPersonToOpenClose);
                editor.apply();
                updateWidget(context, widgetId, areaIdAlarmedExtra, widgetIconIdExtra, areaIsBoundToPgmExtra, pgmIsEnabledExtra);
            }
        }
    }


    /**
     * Sends one update broadcast that names every placed widget, so each is redrawn from its
     * stored values; no stored state is changed.
     */
    public static void updateAllWidgets(Context context) {
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context.getPackageName(), AreaWidget.class.getName()));
        Intent intent = new Intent(context, AreaWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.sendBroadcast(intent);
    }
}
