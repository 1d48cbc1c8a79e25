/*
 * Shadows the platform job scheduler so that each work item the app enqueues for a service is also
 * copied into the static work list, with the job's service set as its component, and is then
 * enqueued as usual.
 */
package lt.lanlelin.protegus2;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** Keeps the work the app enqueues for its JobIntentServices, so AndroidHost can run it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Threads that enqueue write to this list under its own lock, so code that reads it must take
     * the same lock.
     */
    static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            // The item's intent is copied before the component is set, so the app's own intent is
            // not changed.
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
        }
        return super.enqueue(job, item);
    }
}
