// Stand-in for Firebase instance ids (the push service, not to be had here). See README,
// "Stand-ins".
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
