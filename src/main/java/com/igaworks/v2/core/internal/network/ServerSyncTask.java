/*
 * Wraps the settings fetch and the user-profile upload. Each is posted as a Runnable to the
 * controller's HTTP thread and sent with up to four tries. requestSettings hands the raw response
 * body to its listener and only logs a failure. syncUserProfile takes a copy of the profile on the
 * calling thread and posts it with the snapshot, user and ad ids. On success it records that copy
 * as the server reflection, in memory and in AbxDatabase. On success, on failure and on a JSON
 * error before sending, it resets profileSyncing to false.
 */
package com.igaworks.v2.core.internal.network;

import android.content.Context;

import com.igaworks.v2.core.AbxController;
import com.igaworks.v2.core.AbxDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two exchanges besides the event upload: the app's settings and the user profile. Both run
 * on the controller's HTTP thread.
 */
public class ServerSyncTask {
    public interface SettingsListener {
        void onResponse(String response);
    }

    public static final String SETTINGS_URL_FORMAT = "/v1/%s/settings";
    public static final String PROFILE_URL_FORMAT = "/v1/%s/profile";

    /**
     * Hands the body of a successful settings answer to the listener.
     */
    public void requestSettings(final SettingsListener listener) {
        final AbxController controller = AbxController.getInstance();
        controller.postToHttpThread(new Runnable() {
            public void run() {
                new HttpClient(new HttpClient.ResponseListener() {
                    public void onSuccess(String response) {
                        listener.onResponse(response);
                    }

                    public void onFailure() {
                        android.util.Log.d("Adbrix_QA", "Settings: Fail to connect to the server.");
                    }
                }).setRetryCount(3).execute(new HttpRequest(controller.getAppContext(), HttpRequest.GET, String.format(SETTINGS_URL_FORMAT, AbxController.appKey), null, 15000));
            }
        });
    }

    /**
     * Sends the profile as it is now. After a success it is the server reflection, kept under
     * "abx:userProfile:serverReflection". profileSyncing is cleared when the exchange ends.
     */
    public void syncUserProfile(final Context context) {
        final AbxController controller = AbxController.getInstance();
        final JSONObject body = new JSONObject();
        final JSONObject profile;
        try {
            // Parsing the profile's text builds a separate object, so later changes to the
            // controller's profile alter neither what is sent nor what becomes the reflection.
            profile = new JSONObject(controller.getUserProfile().toString());
            body.put("user_snapshot_id", controller.getUserSnapshotId());
            body.put("user_id", controller.userId);
            body.put("adid", controller.advertisingId);
            body.put("properties", profile);
        } catch (JSONException e) {
            // Cleared here because nothing is posted, so neither HTTP listener will run to clear
            // it.
            controller.profileSyncing.set(false);
            return;
        }
        controller.postToHttpThread(new Runnable() {
            public void run() {
                new HttpClient(new HttpClient.ResponseListener() {
                    public void onSuccess(String response) {
                        // The copy that was sent becomes the reflection, not the live profile, so
                        // edits made during the request still differ from it.
                        controller.serverReflection = profile;
                        AbxDatabase.getInstance(context, null).putString("abx:userProfile:serverReflection", profile.toString());
                        controller.profileSyncing.set(false);
                    }

                    public void onFailure() {
                        // Cleared on failure too, but the reflection keeps its earlier value.
                        controller.profileSyncing.set(false);
                    }
                }).setRetryCount(3).execute(new HttpRequest(context, HttpRequest.POST, String.format(PROFILE_URL_FORMAT, AbxController.appKey), body, 15000));
            }
        });
    }
}
