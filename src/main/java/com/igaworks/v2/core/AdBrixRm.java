package com.igaworks.v2.core;

import org.json.JSONObject;

/**
 * The parts of the app-facing API that the controller takes.
 */
public class AdBrixRm {
    public interface DeferredDeeplinkListener {
        void onReceiveDeferredDeeplink(String deeplink);
    }

    /**
     * Properties to merge into the user profile, and the id of that profile's snapshot.
     */
    public static class UserProperties {
        public JSONObject userProperties;
        public String user_snapshot_id;
    }
}
