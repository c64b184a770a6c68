package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Google Play Services class that DeviceInfo reaches by reflection. The caller
 * sets the answer; until then it reports the services missing (1). 0 means available.
 */
public class GooglePlayServicesUtil {
    public static int answer = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return answer;
    }
}
