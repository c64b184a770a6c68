package com.igaworks.v2.core;

import com.igaworks.v2.core.event.model.SystemEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started on a first run: sends first_open with what is known of the install, then marks the first
 * open done and lets uploads start.
 */
public class SessionThread extends Thread {
    private volatile boolean terminated = false;

    public SessionThread() {
        super("AbxSessionThread");
    }

    public void terminate() {
        terminated = true;
        interrupt();
    }

    @Override
    public void run() {
        final AbxController controller = AbxController.getInstance();
        final InstallInfo installInfo = controller.getFirstOpenState();
        if (terminated) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("referrer", installInfo.referrer);
            properties.put("install_begin_timestamp", installInfo.installBeginTimestamp);
            properties.put("referrer_click_timestamp", installInfo.referrerClickTimestamp);
        } catch (JSONException e) {
            android.util.Log.e("Adbrix_QA", "first_open properties: " + e.getMessage());
        }
        controller.addEventProcessor(new SystemEvent("first_open", properties, System.currentTimeMillis(), SystemEvent.Category.ABX_COMMON));

        // Queued behind the first_open event on the log thread, so it is stored before uploads start.
        controller.getLogThread().post(new Runnable() {
            public void run() {
                controller.getDatabase().putLong("isFirstOpen", 1L);
                installInfo.firstOpen = false;
                controller.updateServer();
            }
        });
    }
}
