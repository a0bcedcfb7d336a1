package it.norrezo.android.parkappy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Fragment that tracks the device location through Google Play services.
 */
public class PositionFragment extends Fragment  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Defines the TAG to use for logging
     */
    protected static String TAG = "PositionFragment";

    /**
     * Location
     */
    protected Location location;

    /**
     * Client Api of Google used to get position
     */
    private GoogleApiClient googleApiClient;

    /**
     * Location Request for Google Client Api
     */
    private LocationRequest locationRequest;

    /**
     * Listener that listen for location changes
     */
    protected LocationChangedListener locationListener = null;

    /**
     * Status of Position Fragment
     */
    private int status = 1000;

    /**
     * Whether a connection failure has already been handled.
     */
    private boolean resolutionPending = false;

    /**
     * Constructor
     */
    public PositionFragment() {
        // Required empty public constructor
        Log.d(TAG, TAG + " Constructor");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param args Parameters for this fragment.
     * @return A new instance of fragment PositionFragment.
     */
    public static PositionFragment newInstance(Bundle args) {
        PositionFragment fragment = new PositionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @return true if provider GPS is enabled or not.
     */
    protected boolean isGpsEnabled() {
        // Returns false while detached from an activity.
        Log.i(TAG, "POSITION Check GPS STATUS..");
        // Need to check if this fragment has been attached to this activity before
        // checking the LocationManager
        if (getActivity() == null) {
            Log.e(TAG, "Activity is null so return false");
            return false;
        } else {
            Log.i(TAG, "Position fragment is attached to the activity so go on...");
            LocationManager manager =
                    (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i(TAG, "Provider IS ENABLED");
                return true;
            } else {
                Log.e(TAG, "Provider IS DISABLED");
                return false;
            }
        }
    }

    /**
     * Used during location requests.
     */
    protected void createLocationRequest() {
        // The request object is always created. Updates are requested only when fine location
        // permission is granted. Otherwise nothing is requested and status stays 3000.
        locationRequest = LocationRequest.create();

        Log.i(TAG, "createLocationRequest called...");
        if(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "createLocationRequest called permission granted, OK");
            // Updates arrive about every 5000 ms at high accuracy and are delivered to
            // onLocationChanged.
            locationRequest.setInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    locationRequest, this);
        } else {
            Log.i(TAG, "createLocationRequest called permission NOT granted STOP!");
        }
    }

    /**
     * @return Return the status of this fragment
     */
    public int getStatus() {
        // 1000 means idle or stopped, 2000 connecting or resolving, 3000 connected, and 4000
        // failed with no resolution.
        return status;
    }

    /**
     * @return Returns the last valid location found.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Set the listener for position's changes.
     * @param listener The listener to set
     */
    public void setLocationListener(LocationChangedListener listener) {
        // A null listener is ignored, so this cannot clear an existing listener.
        if (listener != null) {
            Log.i(TAG, "POSITION set locationChangedListener");
            this.locationListener = listener;
        } else {
            Log.i(TAG, "POSITION locationChangedListener to set is NULL");
        }
    }

    /**
     * This method serves onLocation changes events.
     */
    interface LocationChangedListener {
        void onLocationChanged (Location location);
    }

    /**
     * Used to to start a location request.
     */
    public void startLocationRequest() {
        // Only status 2000 blocks this call. From 1000, 3000 or 4000 the current client is stopped
        // and a new client is built to replace it. The status is set before connect() so a second
        // call made meanwhile is ignored.
        if (status != 2000) {
            Log.i(TAG, "startLocationRequest called");
            stopLocationUpdates();
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            status = 2000;
            googleApiClient.connect();
        } else {
            Log.i(TAG, "startLocationRequest called but status is allready connecting...");
        }
    }

    /**
     * Used to stop location requests.
     */
    public void stopLocationUpdates() {
        // Updates are removed only from a connected client. The client is always disconnected,
        // dropped and status reset to 1000.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
        googleApiClient = null;
        status = 1000;
    }

    /** Called when the Activity is created.
     * @param savedInstanceState the Bundle containing any saved state.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");
    }

    /**
     * Connects the client api to GooglePlay.
     *
     * @param requestCode The code of the request.
     * @param resultCode The result code from the Activity.
     * @param intent The Intent from the Activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1001 is the request code passed to startResolutionForResult in onConnectionFailed.
        if (requestCode == 1001) {
            resolutionPending = false;

            // Reconnects only after a successful resolution and only if the client is not already
            // connecting or connected.
            if (resultCode == Activity.RESULT_OK && googleApiClient != null &&
                    !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
    }

    /** Called when the Fragment is attached to the Activity.
     * @param activity reference to the attached activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach");
    }

    /**
     * This method is called whenever the GoogleApiClient has connected
     * to the GooglePlay API.
     *
     * @param bundle the Bundle that can be used to pass data to this activity.
     */
    @Override
    public void onConnected (Bundle bundle) {
        Log.i(TAG, "onConnected");
        // Status becomes 3000 even if the client has been dropped meanwhile.
        status = 3000;
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                createLocationRequest();
            }
        }
    }

    /**
     * The GoogleApiClient has failed to connect to the GooglePlay API.
     *
     * @param result The ConnectionResult figures out what problem has occurred.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Further failures are ignored while a resolution is outstanding. The flag is cleared by
        // onActivityResult with 1001, and is not set by an unresolvable failure.
        if (resolutionPending) {
            return;
        }
        if (result.hasResolution()) {
            status = 2000;
            try {
                // Set before launching, so a failure reported during the launch is ignored.
                resolutionPending = true;
                result.startResolutionForResult(getActivity(), 1001);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, a plain reconnect is tried. The flag
                // is cleared first.
                resolutionPending = false;
                googleApiClient.connect();
            }
        } else {
            status = 4000;
            Log.e(TAG, "On Connection Failed, error: " + result.getErrorCode());
        }
    }

    /**
     * The GoogleApiClient has been temporarily suspended.
     *
     * @param cause the cause of the connection failure.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Back to 1000, so the next startLocationRequest builds a new client.
        status = 1000;
        Log.i(TAG, "GoogleApiClient connection has been suspend");
    }

    /**
     * Called when the Fragment is created.
     *
     * @param savedInstanceState the Bundle containing any saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, keeping the client, status and last location.
        setRetainInstance(true);
    }

    /**
     * Called when a new location of the device is received.
     *
     * @param location the new Location of the device.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "POSITION Location received: " + location.toString());
        // Stored before notifying, so getLocation inside the listener returns this same location.
        this.location = location;

        if (this.locationListener != null) {
            Log.d(TAG, "POSITION - onLocationChanged send to listener");
            this.locationListener.onLocationChanged(location);
        }
    }

    /**
     * Called when the Activity is active.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    /**
     * This is called when the activity is stopped, allowing us to disconnect
     * from the GooglePlay services.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        // Every stop removes updates, disconnects and drops the client and resets status to 1000.
        stopLocationUpdates();
        super.onStop();
    }
}
