package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the Google Play Services class that DeviceInfo reaches by reflection. The caller
 * sets the answer; until then Play Services is unavailable.
 */
public class AdvertisingIdClient {
    public static Info answer = null;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (answer == null) {
            throw new IOException("Google Play Services is not available");
        }
        return answer;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
