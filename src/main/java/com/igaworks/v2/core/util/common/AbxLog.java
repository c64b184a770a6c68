package com.igaworks.v2.core.util.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.igaworks.v2.core.AbxController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app configures logging with two meta-data entries of its manifest's application element:
 * "abx_log_level" (an android.util.Log priority, INFO when absent) and "abx_debug_key".
 */
public final class AbxLog {
    public static final String META_LOG_LEVEL = "abx_log_level";
    public static final String META_DEBUG_KEY = "abx_debug_key";

    private AbxLog() {
    }

    /**
     * Prints when the priority reaches the app's log level. A message not meant for the app
     * developer (forDeveloper false) prints only in debug mode.
     */
    public static void log(Context context, String tag, String message, int priority, boolean forDeveloper) {
        if (priority >= getLogLevel(context) && (forDeveloper || AbxController.debugMode)) {
            android.util.Log.println(priority, tag, message);
        }
    }

    /**
     * True when the SHA-256 hex of the app's configured debug key equals the given hash.
     */
    public static boolean hasDebugKey(Context context, String sha256Hex) {
        Bundle metaData = getMetaData(context);
        String debugKey = metaData == null ? null : metaData.getString(META_DEBUG_KEY);
        if (CommonUtils.isEmpty(debugKey)) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(debugKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(sha256Hex);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public static int getLogLevel(Context context) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? android.util.Log.INFO : metaData.getInt(META_LOG_LEVEL, android.util.Log.INFO);
    }

    private static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
