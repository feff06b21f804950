// Stand-in for the Baidu location SDK's LocationClient (the SDK is not served here): start() asks
// Android's LocationManager for the device's last known fix and reports it once, on the main
// thread, to the registered listener, a moment later, as a positioning SDK does. No fix, or no
// location permission, is reported as TypeCriteriaException.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
    /** How long a positioning takes here. */
    public static final long FIX_DELAY_MILLIS = 1000;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BDAbstractLocationListener listener;

    public LocationClient(Context context) {
        this.context = context;
    }

    /**
     * The option is ignored in this stub. The Baidu SDK applies it, for instance its scan span and
     * coordinate type, while this stub always reports once per start in device coordinates.
     */
    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        this.listener = listener;
    }

    public void start() {
        final BDLocation location = locate();
        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onReceiveLocation(location);
            }
        }, FIX_DELAY_MILLIS);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    private BDLocation locate() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gps != null) {
            return from(gps, BDLocation.TypeGpsLocation);
        }
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (network != null) {
            return from(network, BDLocation.TypeNetWorkLocation);
        }
        return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0);
    }

    private static BDLocation from(Location location, int locType) {
        return new BDLocation(locType, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getBearing());
    }
}
