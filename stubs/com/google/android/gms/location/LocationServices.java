// Stand-in for Google Play services location (the device's fused location provider), which needs
// the Google Play services app. It passes on what Android's own LocationManager GPS provider gives.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
