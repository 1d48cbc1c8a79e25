// Stand-in for Firebase Cloud Messaging (the push service, not to be had here): one delivered
// message, its sender and its data. See README, "Stand-ins".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data.putAll(data);
    }

    RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            if (!key.contentEquals("from") && extras.get(key) instanceof String)
                data.put(key, extras.getString(key));
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
