package com.igaworks.v2.core;

import android.content.Context;

import com.igaworks.v2.core.util.common.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings the server hands out, kept as it sent them:
 * {"app_scan_off": true, "max_custom_property_keys": 50}. A key it leaves out takes its default.
 */
public class RemoteConfig {
    private static final String STORAGE_KEY = "abx:remoteConfig";
    private static final int DEFAULT_MAX_CUSTOM_PROPERTY_KEYS = 100;

    public static boolean appScanServerOff = false;
    public static int maxCustomPropertyKeys = DEFAULT_MAX_CUSTOM_PROPERTY_KEYS;

    public static void save(Context context, String settings) {
        AbxDatabase.getInstance(context, null).putString(STORAGE_KEY, settings);
    }

    /**
     * Puts the stored settings in force; without any, nothing changes.
     */
    public static void apply(Context context) {
        String settings = AbxDatabase.getInstance(context, null).getString(STORAGE_KEY);
        if (CommonUtils.isEmpty(settings)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(settings);
            appScanServerOff = config.optBoolean("app_scan_off", false);
            maxCustomPropertyKeys = config.optInt("max_custom_property_keys", DEFAULT_MAX_CUSTOM_PROPERTY_KEYS);
        } catch (JSONException e) {
            android.util.Log.e("Adbrix_QA", "Remote config is not JSON: " + e.getMessage());
        }
    }
}
