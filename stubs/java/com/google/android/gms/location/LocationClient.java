// Stand-in for Google Play services' LocationClient (API before 6.5): reports the platform's last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashSet;
import java.util.Set;

public class LocationClient {

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<LocationListener> mListeners = new HashSet<LocationListener>();
    private boolean mConnecting;
    private boolean mConnected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // The failure listener is dropped, so onConnectionFailed is never called, unlike the real
        // client.
        mContext = context;
        mCallbacks = callbacks;
    }

    /** Connects on the main looper, as a real client does. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnecting) {
                    mConnecting = false;
                    mConnected = true;
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        mListeners.clear();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The newer of the GPS and network providers' last known locations. */
    public Location getLastLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null || (network != null && network.getTime() > gps.getTime())) {
            return network;
        }
        return gps;
    }

    /** Hands the last known location, if any, to the listener on the main looper. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        // The request is ignored and at most one location is delivered, while the real client
        // keeps sending updates at the request's intervals.
        mListeners.add(listener);
        final Location location = getLastLocation();
        if (location != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListeners.contains(listener)) {
                        listener.onLocationChanged(location);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        mListeners.remove(listener);
    }
}
