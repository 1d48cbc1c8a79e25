// Stand-in for Firebase instance ids (the push service, not to be had here): this device's push
// token, made up at random once per process, then the one the push service last delivered. See
// README, "Stand-ins".
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token));
    }

    /** The push service renewed this device's token (FirebaseMessagingService, ACTION_NEW_TOKEN). */
    public void renewToken(String token) {
        this.token = token;
    }
}
