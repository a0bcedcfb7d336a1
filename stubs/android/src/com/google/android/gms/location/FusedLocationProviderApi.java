// Stand-in for Play services' FusedLocationProviderApi (play-services-location), which takes its fixes from the Google Play
// services app: here the fixes of Android's LocationManager (network provider, and GPS at high accuracy) are handed on to
// the app's LocationListener on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();
    private final Map<LocationListener, LocationManager> managers = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Needs the location permission, as LocationManager does. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener relay = listener::onLocationChanged;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            boolean wanted = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    || !provider.equals(LocationManager.GPS_PROVIDER);
            if (wanted && manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, relay, Looper.getMainLooper());
            }
        }
        relays.put(listener, relay);
        managers.put(listener, manager);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            managers.remove(listener).removeUpdates(relay);
        }
    }
}
