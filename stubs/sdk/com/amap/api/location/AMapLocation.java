/*
 * Stand-in for the AMap location SDK's fix (not served by any registry here).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /** no fix could be had */
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;
    int errorCode;

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
