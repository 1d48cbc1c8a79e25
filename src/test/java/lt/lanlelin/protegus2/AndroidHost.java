package lt.lanlelin.protegus2;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import portal.Portal;

/**
 * Plays Android's part while the app runs under Robolectric: runs every service the app starts or
 * enqueues, lets WorkManager's work finish and delivers what the main thread is sent.
 */
public class AndroidHost {

    /** The portal stand-in (unless app.portal is "off"), WorkManager, and clean records. */
    public static void start() throws Exception {
        if (!"off".equals(System.getProperty("app.portal"))) {
            Portal.start();
        } else {
            Portal.stop();
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "lt.lanlelin.protegus2.androidx-startup");
        synchronized (RecordingJobScheduler.work) {
            RecordingJobScheduler.work.clear();
        }
        RecordingWebView.loaded.clear();
    }

    /**
     * After a test: LocalBroadcastManager keeps one instance for the process, tied to the first
     * Application; the next test's Application gets a new one, as a new process would.
     */
    public static void stop() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void run() {
        runUntil(() -> true);
    }

    /** Runs what the app asked for until nothing is left and done holds, or 20 s pass. */
    public static boolean runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                synchronized (RecordingJobScheduler.work) {
                    if (!RecordingJobScheduler.work.isEmpty())
                        next = RecordingJobScheduler.work.remove(0);
                }
            }
            if (next != null) {
                runService(next);
            } else if (pendingWork() == 0 && done.getAsBoolean()) {
                return true;
            } else {
                SystemClock.sleep(20);
            }
        }
        return false;
    }

    private static int pendingWork() {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(WorkQuery.Builder
                    .fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build()).get().size();
        } catch (Exception e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    static void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            Service service = controller.get();
            if (service instanceof IntentService) {
                invoke(IntentService.class, "onHandleIntent", service, intent);
            } else if (service instanceof JobIntentService) {
                invoke(JobIntentService.class, "onHandleWork", service, intent);
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void invoke(Class<?> base, String method, Service service, Intent intent) throws ReflectiveOperationException {
        Method m = base.getDeclaredMethod(method, Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }
}
