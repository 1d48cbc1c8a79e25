// Stand-in for Google Play services' vision module (not to be had here). See README, "Stand-ins".
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(T item) {
    }
}
