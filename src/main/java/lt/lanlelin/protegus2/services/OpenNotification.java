/*
 * Turns an intent carrying a "path" extra into a launch of FullscreenActivity. The activity
 * receives that path, with path_from_notification set and the action "open". Intents without the
 * extra are ignored.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus2.FullscreenActivity;

public class OpenNotification extends IntentService {
    public OpenNotification() {
        super("OpenNotification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        if(!intent.hasExtra("path")) {
            return;
        }

        final String path = intent.getStringExtra("path");

        Intent notificationIntent = new Intent(this, FullscreenActivity.class);

        notificationIntent.putExtra("path", path);
        notificationIntent.putExtra("path_from_notification", true);
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("open");

        startActivity(notificationIntent);
    }
}
