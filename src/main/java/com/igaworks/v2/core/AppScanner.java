/*
 * Reports the installed package names to the apps endpoint no more than once per 24 hours.
 * isScanDue compares the current time with the last successful scan time, which it reads through
 * the controller with -1 as the default. scan gathers the package list on the caller's thread and
 * posts the upload to the controller's HTTP thread, where it gets up to four tries. The scan time
 * is stored only on success, so a failed scan stays due.
 */
package com.igaworks.v2.core;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.igaworks.v2.core.internal.network.HttpClient;
import com.igaworks.v2.core.internal.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the package names of the installed apps to the server, at most once a day.
 */
public class AppScanner {
    public static final String APPS_URL_FORMAT = "/v1/%s/apps";
    private static final long SCAN_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
    private static final String LAST_SCAN_KEY = "app_scan_last_time";

    /**
     * Due when no scan has reached the server yet, or the last one is a day old.
     */
    public static boolean isScanDue() {
        long lastScan = AbxController.getInstance().getLongProperty(LAST_SCAN_KEY, -1);
        // If the last scan was at 1000 ms, a call at 86401000 ms (exactly 24 h later) is due. The
        // default -1 also counts as due.
        return lastScan < 0 || System.currentTimeMillis() - lastScan >= SCAN_INTERVAL_MILLIS;
    }

    public static void scan(final Context context) {
        JSONArray packages = new JSONArray();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.put(info.packageName);
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("packages", packages);
        } catch (JSONException e) {
            return;
        }
        // Taken before the upload, so the stored time is when the list was read, not when the
        // server answered.
        final long scanTime = System.currentTimeMillis();
        AbxController.getInstance().postToHttpThread(new Runnable() {
            public void run() {
                new HttpClient(new HttpClient.ResponseListener() {
                    public void onSuccess(String response) {
                        // Only a successful upload updates the stored time; onFailure just logs.
                        AbxDatabase.getInstance(context, null).putLong(LAST_SCAN_KEY, scanTime);
                    }

                    public void onFailure() {
                        android.util.Log.d("Adbrix_QA", "Application Scanning: Fail to connect to the server.");
                    }
                }).setRetryCount(3).execute(new HttpRequest(context, HttpRequest.POST, String.format(APPS_URL_FORMAT, AbxController.appKey), body, 15000));
            }
        });
    }
}
