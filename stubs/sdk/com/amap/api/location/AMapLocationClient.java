/*
 * Stand-in for the AMap location SDK's client (not served by any registry here; the device is
 * Android's own): startLocation reports the device's last known location from LocationManager
 * (GPS, then network) on the main thread, or an error code when there is none.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Reports one result per call, taken from the last known fix with no fresh reading; the AMap
     * client by default keeps sending new fixes at an interval until stopLocation.
     */
    public void startLocation() {
        started = true;
        main.post(() -> {
            if (started && listener != null) {
                listener.onLocationChanged(lastKnown());
            }
        });
    }

    public void stopLocation() {
        started = false;
    }

    private AMapLocation lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return new AMapLocation(location);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: try the next one
            }
        }
        AMapLocation none = new AMapLocation(LocationManager.GPS_PROVIDER);
        none.errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION;
        return none;
    }
}
