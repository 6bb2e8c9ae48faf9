// Stand-in for Google Play services' FusedLocationProviderClient: the fused location provider needs
// the Google Play services app, which is not on these machines. Answers from the platform
// LocationManager instead.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The last known location of the GPS provider, else of the network provider; null when neither
     * has one. Fails with a SecurityException without a location permission.
     */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            source.setException(new SecurityException("last location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION"));
            return source.getTask();
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            if (manager != null) {
                location = lastKnown(manager, LocationManager.GPS_PROVIDER);
                if (location == null) location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            }
            source.setResult(location);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (IllegalArgumentException e) {
            return null; // the device has no such provider
        }
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
