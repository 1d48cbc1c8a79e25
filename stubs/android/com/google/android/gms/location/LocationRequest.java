// Stand-in for Google Play services' fused location (not to be had here): the priority constant
// the app passes. See README, "Stand-ins".
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
