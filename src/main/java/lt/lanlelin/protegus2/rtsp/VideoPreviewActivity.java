/*
 * Plays a camera stream from an RTSP address with LibVLC and shows up to three output toggle
 * buttons, each with a portrait and a landscape variant. onCreate reads its inputs from the
 * launching intent, wires the buttons and starts playback, and onEvent drives the loading spinner
 * and error toast from player events. A press disables the button, records the output id in
 * pendingOperations and starts the SetOutputStatus service. A local-broadcast receiver, registered
 * on the first press, re-enables both variants when a matching reply arrives and unregisters once
 * nothing is pending.
 */
package lt.lanlelin.protegus2.rtsp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.services.SetOutputStatus;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Implements the player event listener so onEvent receives playback events once onCreate registers
 * this activity with the player.
 */
public class VideoPreviewActivity extends Activity implements MediaPlayer.EventListener {
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    private ProgressBar videoLoadingPb;
    /**
     * Flipped by the fullscreen button; true while landscape orientation is forced.
     */
    private boolean fullScreenMode;
    /**
     * Output ids stay 0 for unused slots, and the receiver drops replies with target id 0, so an
     * unused slot never matches a reply.
     */
    private int pgm1Id = 0;
    private int pgm2Id = 0;
    private int pgm3Id = 0;
    /**
     * The "p" buttons sit in the portrait layout slots and the "l" buttons in the landscape ones;
     * onConfigurationChanged moves visibility between each pair.
     */
    private Button pgm1p;
    private Button pgm1l;
    private Button pgm2p;
    private Button pgm2l;
    private Button pgm3p;
    private Button pgm3l;
    /**
     * Output ids with a request in flight: togglePgm adds an id and the receiver removes it. A
     * second press for the same id sends nothing while its id is listed.
     */
    private List<Integer> pendingOperations;
    /**
     * Null whenever no receiver is registered; the start and stop methods test it so the receiver
     * is never registered twice.
     */
    private PgmStatusReceiver pgmStatusReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        fullScreenMode = false; // When runs first time

        int flags;
        // Below Android 14 the first flag set is used. On 14 and later, the full-screen intent
        // permission is requested if missing, and the second flag set is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            flags=7687;
        } else { // API level 34 == Android 14
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { android.Manifest.permission.USE_FULL_SCREEN_INTENT}, Constants.RequestCodes.PERMISSION_FULL_SCREEN);
            }
            flags = 6659; // Status bar remains visible
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Set action to visibility change listeners
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // Runs when a UI visibility change clears the fullscreen bit, for example when the
            // system bars are shown. After 3 seconds it reapplies the flags.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // Interval equals duration, so onTick does no useful work. Each qualifying
                // visibility change starts its own timer.
                new CountDownTimer(3000, 3000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Code to execute when the timer finishes
                        Context context = getApplicationContext();
                        int flagsOnFinish;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            flagsOnFinish=7687;
                        } else {
                            // API level 34 == Android 14
                            if (context.checkSelfPermission(android.Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                                // The permission is checked again when the timer fires, so once it
                                // has been granted, Android 14 gets the same flags as older
                                // versions.
                                flagsOnFinish = 6659; // When fullscreen intent permission is not granted
                            } else {
                                flagsOnFinish = 7687;
                            }
                        }
                        getWindow().getDecorView().setSystemUiVisibility(flagsOnFinish);
                    }
                }.start();
            }
        });

        Intent intent = getIntent();
        pendingOperations = new ArrayList<>();

        String rtspUrl = intent.getStringExtra("rtspUrl");
        String cameraName = intent.getStringExtra("cameraName");
        int[] pgmIds = intent.getIntArrayExtra("pgmIds");
        String[] pgmNames = intent.getStringArrayExtra("pgmNames");
        // Defaults to 0 when the extra is absent and is captured by every button listener below.
        int systemId = intent.getIntExtra("systemId", 0);

        ImageView videoBackBtn = findViewById(R.id.videoBackBtn);
        videoBackBtn.setOnClickListener(view -> {
            finish();
        });

        TextView cameraNameLab = findViewById(R.id.cameraNameLab);
        cameraNameLab.setText(cameraName);

        ImageView fullScreenBtn = findViewById(R.id.fullscreenBtn);
        fullScreenBtn.setOnClickListener(onFullscreenClick);

        pgm1p = findViewById(R.id.portraitPgm1);
        pgm1l = findViewById(R.id.landscapePgm1);
        pgm2p = findViewById(R.id.portraitPgm2);
        pgm2l = findViewById(R.id.landscapePgm2);
        pgm3p = findViewById(R.id.portraitPgm3);
        pgm3l = findViewById(R.id.landscapePgm3);

        // A slot is used only when enough ids were passed, for example two ids fill slots 1 and 2
        // and hide slot 3. Only the portrait variant is made visible here.
        if (pgmIds.length >= 1) {
            pgm1p.setText(pgmNames[0]);
            pgm1p.setVisibility(View.VISIBLE);
            pgm1Id = pgmIds[0];
            pgm1p.setOnClickListener(view -> {
                // Disabling the pressed button blocks repeat taps until the receiver re-enables
                // both variants for this id.
                pgm1p.setEnabled(false);
                togglePgm(pgm1Id, systemId);
            });
        } else {
            pgm1p.setVisibility(View.GONE);
        }

        if (pgmIds.length >= 1) {
            // The landscape variant gets text and a listener but keeps its layout visibility;
            // onConfigurationChanged decides when it shows.
            pgm1l.setText(pgmNames[0]);
            pgm1l.setOnClickListener(view -> {
                pgm1l.setEnabled(false);
                togglePgm(pgm1Id, systemId);
            });
        }

        if (pgmIds.length >= 2) {
            pgm2p.setText(pgmNames[1]);
            pgm2p.setVisibility(View.VISIBLE);
            pgm2Id = pgmIds[1];
            pgm2p.setOnClickListener(view -> {
                pgm2p.setEnabled(false);
                togglePgm(pgm2Id, systemId);
            });
        } else {
            pgm2p.setVisibility(View.GONE);
        }
        if (pgmIds.length >= 2) {
            pgm2l.setText(pgmNames[1]);
            pgm2l.setOnClickListener(view -> {
                pgm2l.setEnabled(false);
                togglePgm(pgm2Id, systemId);
            });
        }

        if (pgmIds.length >= 3) {
            pgm3p.setText(pgmNames[2]);
            pgm3p.setVisibility(View.VISIBLE);
            pgm3Id = pgmIds[2];
            pgm3p.setOnClickListener(view -> {
                pgm3p.setEnabled(false);
                togglePgm(pgm3Id, systemId);
            });
        } else {
            pgm3p.setVisibility(View.GONE);
        }
        if (pgmIds.length >= 3) {
            pgm3l.setText(pgmNames[2]);
            pgm3l.setOnClickListener(view -> {
                pgm3l.setEnabled(false);
                togglePgm(pgm3Id, systemId);
            });
        }

        // Order matters: the player is created from the LibVLC instance, views are attached, then
        // the media is set and played. The local Media handle is released once it has been handed
        // to the player.
        libVlc = new LibVLC(getApplicationContext());
        mediaPlayer = new MediaPlayer(libVlc);
        videoLoadingPb = findViewById(R.id.videoLoadingPb);
        final VLCVideoLayout videoLayout = findViewById(R.id.videoView);

        mediaPlayer.attachViews(videoLayout, null, false, false);
        final Media media = new Media(libVlc, Uri.parse(rtspUrl));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        mediaPlayer.setEventListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-fetches the spinner view from the current content view after the configuration
        // change.
        videoLoadingPb = findViewById(R.id.videoLoadingPb);

        VLCVideoLayout videoView = findViewById(R.id.videoView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Keeps a 16:9 picture: a portrait width of 1080 px gives a height of round(607.5) = 608.
        // A landscape height of 1080 px gives a width of round(1920.024) = 1920.
        int videoHeight = (int) Math.round(width * 0.5625);
        int videoWidth = (int) Math.round(height * 1.7778);

        // Portrait fills the width and derives the height, while landscape fills the height and
        // derives the width. Each visible button moves to the variant for the new orientation, and
        // slots with neither variant visible stay hidden.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().height = videoHeight;

            if (pgm1l.getVisibility() == View.VISIBLE) {
                pgm1p.setVisibility(View.VISIBLE);
                pgm1l.setVisibility(View.GONE);
            }
            if (pgm2l.getVisibility() == View.VISIBLE) {
                pgm2p.setVisibility(View.VISIBLE);
                pgm2l.setVisibility(View.GONE);
            }
            if (pgm3l.getVisibility() == View.VISIBLE) {
                pgm3p.setVisibility(View.VISIBLE);
                pgm3l.setVisibility(View.GONE);
            }
        } else {
            videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().width = videoWidth;

            if (pgm1p.getVisibility() == View.VISIBLE) {
                pgm1l.setVisibility(View.VISIBLE);
                pgm1p.setVisibility(View.GONE);
            }
            if (pgm2p.getVisibility() == View.VISIBLE) {
                pgm2l.setVisibility(View.VISIBLE);
                pgm2p.setVisibility(View.GONE);
            }
            if (pgm3p.getVisibility() == View.VISIBLE) {
                pgm3l.setVisibility(View.VISIBLE);
                pgm3p.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // prevent memory leak, stop pgm listening and stop mediaPlayer
        stopListeningForPgm();
        mediaPlayer.stop();
        mediaPlayer.detachViews();
        mediaPlayer.release();
        libVlc.release();
        // Ending the activity means any later preview goes through onCreate again, which builds a
        // new player.
        finish();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.Buffering) {
            // The spinner is hidden at the first positive buffering value; later buffering events
            // only log.
            if (event.getBuffering() > 0) {
                videoLoadingPb.setVisibility(View.GONE);
            }
            Log.d("BUFFERING", event.getBuffering() + "");
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            // On a playback error the spinner is hidden as well, so it cannot spin beside the
            // error toast.
            videoLoadingPb.setVisibility(View.GONE);
            showMessage(Settings.getTranslation("mobileapp.errors.videoLoadFailed"), Toast.LENGTH_LONG);
        } else if (event.type == MediaPlayer.Event.Opening) {
            Log.d("VLC", "OPENING");
        } else if (event.type == MediaPlayer.Event.Playing) {
            Log.d("VLC", "PLAYING");
        }
    }

    private void togglePgm(int pgmId, int systemId) {
        // The receiver is registered before the service is started, so the reply cannot arrive
        // before anything listens. This is done even when the id is already pending.
        this.startListeningForPgm();

        // stop if request is underway
        if (pendingOperations.contains(pgmId)) return;

        pendingOperations.add(pgmId);

        // Asks SetOutputStatus to set the output for this system; the reply comes back as a local
        // broadcast handled by PgmStatusReceiver.
        Intent setOutputStatus = new Intent(getApplicationContext(), SetOutputStatus.class);
        setOutputStatus.setAction("set");
        setOutputStatus.putExtra("targetIdExtra", pgmId);
        setOutputStatus.putExtra("systemIdExtra", systemId);
        setOutputStatus.putExtra("androidWidgetidExtra", 0);// we do not have a widget id here
        getApplicationContext().startService(setOutputStatus);
    }

    private final View.OnClickListener onFullscreenClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tap flips the mode and swaps the button icon. Fullscreen locks landscape, and
            // leaving it lets the device sensor choose the orientation again.
            fullScreenMode = !fullScreenMode;
            if (fullScreenMode) {
                ImageView fullscreenBtn = findViewById(R.id.fullscreenBtn);
                fullscreenBtn.setImageDrawable(getResources().getDrawable(R.drawable.fullscreen_undo));

                // Force landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                ImageView fullscreenBtn = findViewById(R.id.fullscreenBtn);
                fullscreenBtn.setImageDrawable(getResources().getDrawable(R.drawable.fullscreen_do));

                // Enable orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    };

    /**
     * Builds a custom toast from the protegus_toast layout with the app icon and the message.
     */
    public void showMessage(String message, int LENGTH) {
        // LENGTH is the toast duration; the toast is placed at the top edge.
        int gravity = Gravity.TOP;
        int x_offset = 0;
        int y_offset = 20;

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.protegus_toast, findViewById(R.id.toast_layout_root));

        // Select image
        ImageView ivImage = layout.findViewById(R.id.image);
        ivImage.setImageResource(R.drawable.white_notif_icon);

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        // Combining TOP with CENTER places the toast at the top, centred horizontally, 20 px below
        // the edge.
        toast.setGravity(gravity | Gravity.CENTER, x_offset, y_offset);
        toast.setDuration(LENGTH);
        toast.setView(layout);
        toast.show();
    }

    private void startListeningForPgm() {
        // Returns early if a receiver is already registered, so repeated presses keep a single
        // receiver.
        if (pgmStatusReceiver != null) return;

        IntentFilter pgmFilter = new IntentFilter("lt.lanlelin.protegus2.output.widget");
        pgmStatusReceiver = new PgmStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(pgmStatusReceiver, pgmFilter);
    }

    private void stopListeningForPgm() {
        if (pgmStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pgmStatusReceiver);
            pgmStatusReceiver = null;
        }
    }

    /**
     * Handles replies to togglePgm. It acts only on an output broadcast with subAction "pgmSwitch"
     * and a non-zero target id that is still pending.
     */
    private class PgmStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (!action.contentEquals("lt.lanlelin.protegus2.output.widget")) return;

            String subAction = intent.getStringExtra("subAction");
            if (subAction == null || !subAction.contentEquals("pgmSwitch")) return;

            int targetId = intent.getIntExtra("targetIdExtra", 0);
            if (targetId == 0) return;

            // If it's not one of our pending requests
            if (!pendingOperations.contains(targetId)) return;
            // Boxing to Integer makes remove work by value. remove(int) would treat the id as a
            // list index.
            pendingOperations.remove(Integer.valueOf(targetId));

            // Update our stuff
            if (pgm1Id == targetId) {
                pgm1l.setEnabled(true);
                pgm1p.setEnabled(true);
            } else if (pgm2Id == targetId) {
                pgm2l.setEnabled(true);
                pgm2p.setEnabled(true);
            } else if (pgm3Id == targetId) {
                pgm3l.setEnabled(true);
                pgm3p.setEnabled(true);
            }

            // If all are done...
            if (pendingOperations.isEmpty()) stopListeningForPgm();

            // Only the first error extra found is shown, in this order: error text as given,
            // connection error, then request error with its detail appended. A reply with none of
            // these shows nothing.
            if (intent.hasExtra("errorExtra")){
                showMessage(intent.getStringExtra("errorExtra"), Toast.LENGTH_LONG);
            } else if (intent.hasExtra("connectionErrorExtra")){
                String message = Settings.getTranslation("mobileapp.errors.connectionErrorTryAgain");
                showMessage(message, Toast.LENGTH_LONG);
            } else if (intent.hasExtra("requestErrorExtra")){
                String errorMessage = Settings.getTranslation("mobileapp.errors.requestError")+" "+intent.getStringExtra("requestErrorExtra");
                showMessage(errorMessage, Toast.LENGTH_LONG);
            }
        }
    }
}
