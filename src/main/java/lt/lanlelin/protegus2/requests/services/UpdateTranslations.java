package lt.lanlelin.protegus2.requests.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import lt.lanlelin.protegus2.AreaWidget;
import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.Settings;

/**
 * Refreshes the stored translations of the currently selected language, then redraws the area
 * widgets so they show the new texts.
 */
public class UpdateTranslations extends JobIntentService {

    public static void Start(Intent intent, Context ctx) {
        enqueueWork(ctx, UpdateTranslations.class, Constants.JobServiceIds.UPDATE_TRANSLATION, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (GetTranslations.download(Settings.get().getString(Constants.SettingParams.currentLanguage, null)) != null) {
            AreaWidget.updateAllWidgets(getApplicationContext());
        }
    }
}
