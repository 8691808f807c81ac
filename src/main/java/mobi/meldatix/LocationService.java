/*
 * Wraps the fused location client for MainActivity. With a location permission granted, it
 * requests high-accuracy updates and passes each fix, plus a speed estimate, to the listener.
 * Without permission, the constructor and onRefreshLocationRequest only ask for it, using
 * TAG_CODE_PERMISSION_LOCATION as the request code. onRefreshLocationRequest sends the last known
 * location to the same listener, without a speed.
 */
package mobi.meldatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationService extends LocationCallback implements MainActivity.Callback {
    final public FusedLocationProviderClient fusedLocationClient;

    private final LocationChangeListener listener;

    private Location lastLocation;

    private final MainActivity mainActivity;
    public static final int TAG_CODE_PERMISSION_LOCATION = 1;


    LocationService(MainActivity mainActivity, LocationChangeListener listener) {
        this.mainActivity = mainActivity;
        this.listener = listener;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.mainActivity);

        // Asks for permission only when neither fine nor coarse location is granted; the updates
        // are then requested by a new LocationService once the permission comes.
        if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionRequest(mainActivity);
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Both limits are 60000 ms, so updates arrive about once a minute and never faster.
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(60000);

        // A null Looper delivers the callbacks on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(locationRequest, this, null);
    }

    public static void permissionRequest(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                TAG_CODE_PERMISSION_LOCATION
        );
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        Location location = locationResult.getLastLocation();

        double speed;

        if (lastLocation != null) {
            // Speed is metres divided by whole seconds between fixes, and the first fix reports 0.
            // Example: 120 m over 60 s gives 2.0. Fixes under a second apart give timeDiff 0, and
            // the double division then yields Infinity, or NaN for zero distance.
            long timeDiff = (location.getTime() - lastLocation.getTime()) / 1000;
            double distDiff = lastLocation.distanceTo(location);

            speed = distDiff / timeDiff;
        } else speed = 0;

        lastLocation = location;

        listener.onMyLocationChange(location);
        listener.onSpeedChange(speed);
    }

    @SuppressLint("MissingPermission")
    public void onRefreshLocationRequest() {
        if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionRequest(mainActivity);

            return;
        }

        // The last known location can be null when no fix exists yet, and it is passed on as it
        // is. Speed is not updated on this path.
        fusedLocationClient.getLastLocation().addOnSuccessListener(mainActivity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                listener.onMyLocationChange(location);
            }
        });
    }

    public interface LocationChangeListener {
        void onMyLocationChange(Location location);

        void onSpeedChange(double speed);
    }
}
