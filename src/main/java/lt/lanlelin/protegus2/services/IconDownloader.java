/*
 * Downloads icon images for one icon category into app-private storage and then records that
 * category's icon set version in Settings. Start queues the intent through JobIntentService under
 * a fixed job id, and onHandleWork forwards it to onHandleIntent. The intent supplies the
 * category, the version and a JSON array of icon paths. These are turned into parallel lists of
 * source URLs and target directories, and each URL is fetched into icon.png inside its directory.
 * Progress goes out as log broadcasts on lt.lanlelin.protegus2.general.
 */
package lt.lanlelin.protegus2.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class IconDownloader extends JobIntentService {

    /**
     * Every call passes the same job id, which JobIntentService requires for all work queued to
     * one service class.
     */
    public static void Start(Intent intent, Context ctx) {
        enqueueWork(ctx, IconDownloader.class, Constants.JobServiceIds.ICONS, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // The type, version and paths extras must all be present; if any is missing, the job ends
        // without a log message.
        String type = intent.getStringExtra("typeExtra");
        if(type == null) {
            return;
        }

        String iconsVersion = intent.getStringExtra("versionExtra");
        if(iconsVersion == null) {
            return;
        }

        String iconPaths = intent.getStringExtra("iconPathsExtra");
        if(iconPaths == null) {
            return;
        }

        // The directory is filesDir/<type>. A single mkdir is enough here because only this one
        // level below filesDir is created.
        File dir = new File(getApplicationContext().getFilesDir(),"/" + type);

        if(!dir.exists()) {
            if(!dir.mkdir()) {
                DoLog("Nepavyko sukurti kalatogo ikonoms: "+type+". Nepavyks nieko atsiust.");

                return;
            }
        }

        DoLog("Gaunam " + type + " ikonas...");

        // An empty payload ("" or "[]") ends the job before the version is saved.
        if(iconPaths.equals("[]") || iconPaths.equals("")) {
            DoLog("Panašu, kad nieko nėr.");

            return;
        }

        // The two lists are parallel: index i in fromUrls pairs with index i in whereToStore, and
        // every add below appends to both.
        List<String> fromUrls = new ArrayList<String>();
        List<String> whereToStore = new ArrayList<>();
        String basePath;
        String baseUrl;

        basePath = dir.getPath();
        baseUrl = Settings.frontendUrl();

        // Each reactions entry gives one icon. For example, {"id":7,"iconPathPng":"img/a.png"}
        // yields URL <frontendUrl>/img/a.png, stored at <dir>/7/icon.png. Entries with an empty
        // path are skipped. Any JSON error ends the job with nothing downloaded and no version
        // saved.
        if(type.contentEquals("reactions")) {

            try {
                JSONArray rawArray = new JSONArray(iconPaths);

                for(int i = 0; i < rawArray.length(); ++i) {
                    JSONObject iconEntry = rawArray.getJSONObject(i);

                    int entityId = iconEntry.getInt("id");
                    String iconPathPng = iconEntry.getString("iconPathPng");

                    if(!iconPathPng.contentEquals("")) {
                        fromUrls.add(baseUrl + "/" + iconPathPng);
                        whereToStore.add(basePath + "/" + entityId);
                    }
                }
            } catch (Exception e) {
                //reikėtų loginti, kad tarkim 500 iš serverio ateina.
                DoLog(e.getMessage());

                return;
            }

        } else if(type.contentEquals("pgm")) {
            // A pgm entry needs both on_png and off_png to be non-empty; it then yields two pairs,
            // so id 3 gives <dir>/3/on/icon.png and <dir>/3/off/icon.png.
            try {
                JSONArray rawArray = new JSONArray(iconPaths);

                for(int i = 0; i < rawArray.length(); ++i) {
                    JSONObject iconEntry = rawArray.getJSONObject(i);

                    int entityId = iconEntry.getInt("id");
                    String onIconPath = iconEntry.getString("on_png");
                    String offIconPath = iconEntry.getString("off_png");

                    if(!onIconPath.contentEquals("") && !offIconPath.contentEquals("")) {
                        fromUrls.add(baseUrl + "/" + onIconPath);
                        whereToStore.add(basePath + "/" + entityId + "/on");

                        fromUrls.add(baseUrl + "/" + offIconPath);
                        whereToStore.add(basePath + "/" + entityId + "/off");
                    }
                }
            } catch (Exception e) {
                //reikėtų loginti, kad tarkim 500 iš serverio ateina.
                DoLog(e.getMessage());

                return;
            }
        } else if(type.contentEquals("sensor")) {
            // TODO. pvz. aliarmas atidarytas, uždarytas...
        }

        // For "sensor" or any unknown type, both lists are empty, so this loop does nothing and
        // only the version is saved.
        for(int i = 0; i < fromUrls.size(); ++i) {
            // mkdirs also creates missing parents, such as <id> before <id>/on. An existing
            // non-directory path, or a failed mkdirs, aborts the whole pass, leaving later icons
            // undownloaded and the version unsaved.
            File outputDir = new File(whereToStore.get(i));

            if(!outputDir.exists()) {
                if(!outputDir.mkdirs()) {
                    DoLog("Nepavyko sukurti katalogo " + outputDir);
                    return;
                }
            } else {
                if(!outputDir.isDirectory()) {
                    DoLog("Pasirodo tai nėra katalogas " + outputDir);
                    return;
                }
            }

            // Download reports no failure back, so the pass continues even after a file could not
            // be fetched.
            Download(fromUrls.get(i), outputDir + "/icon.png");
        }

        DoLog("Siuntimas baigtas (jeigu buvo failų)");

        // The key is "<type>-icons-version", for example "pgm-icons-version"; it is written even
        // when some downloads failed.
        Settings.set(type + "-icons-version", iconsVersion);

        DoLog("Nauja " + type + "-icons-version versija yra " + iconsVersion);
    }

    /**
     * The whole response is read byte by byte into memory and then written to outputFile in one
     * go. Any exception triggers another attempt, up to three in total. After the third failure
     * the method returns silently.
     */
    private void Download(String url, String outputFile) {
        // Up to three attempts per file
        for(int part = 0; part < 3; ++part) {
            try {
                URL downloadUrl = new URL(url);
                URLConnection conn = downloadUrl.openConnection();
                BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
                FileOutputStream fileStream = new FileOutputStream(outputFile);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                while ((nRead = inputStream.read()) != -1) {
                    buffer.write(nRead);
                }

                fileStream.write(buffer.toByteArray());
                fileStream.close();
                inputStream.close();

                DoLog("Failas atsiųstas: " + url);

                return;
            } catch (Exception e) {
                DoLog("Nepavyko atsisiųsti failo: " + url + " " + e.getMessage());
            }
        }

    }

    private void DoLog(String logMe) {
        // e.getMessage() can be null, so null messages are dropped here. Other messages are
        // broadcast with subAction "logSubAction" and tag "IconDownloader" for a receiver to log.
        if(logMe == null) {
            return;
        }

        Intent intent = new Intent("lt.lanlelin.protegus2.general")
                .putExtra("subAction", "logSubAction")
                .putExtra("tagExtra", "IconDownloader")
                .putExtra("messageExtra", logMe);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
