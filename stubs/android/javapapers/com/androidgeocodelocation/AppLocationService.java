// Stand-in for the androidgeocodelocation sample's AppLocationService, which no registry here
// serves: only what the app calls, written from its calls.
package android.javapapers.com.androidgeocodelocation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Asks for location updates from each enabled provider, GPS and network, for the listener.
 */
public class AppLocationService {
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private final LocationListener listener;

    public AppLocationService(Context context, LocationListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(listener);
    }
}
