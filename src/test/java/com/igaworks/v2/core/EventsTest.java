/*
 * Checks the event pipeline: the first_open and daily_first_open events, keeping and deleting
 * stored events around failed and successful uploads, trimming a full store, and applying settings
 * fetched from the server. Events are logged on the log thread, stored, then uploaded in batches
 * from the HTTP thread. The tests push these steps on with drainThreads, advanceClock or await,
 * then read the storage and the server's recorded requests.
 */
package com.igaworks.v2.core;

import com.igaworks.v2.core.internal.model.AbxEvent;
import com.igaworks.v2.core.util.common.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import tracker.StubTrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventsTest extends AbxTestSupport {

    /**
     * Counts the events of that name in every batch uploaded so far, duplicates included.
     */
    private int countUploaded(String name) throws Exception {
        int count = 0;
        for (JSONObject event : uploadedEvents()) {
            count += name.equals(event.getString("name")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void firstRunSendsFirstOpenAndStartsUploads() throws Exception {
        initialize(true);

        JSONObject firstOpen = awaitEvent("first_open");
        // The first_open event's own id is repeated as identity.first_open_id. Afterwards the
        // first open is stored as done, so it is not sent again.
        assertEquals(firstOpen.getString("id"), firstOpen.getJSONObject("identity").getString("first_open_id"));
        assertEquals(1L, (long) database().getLong("isFirstOpen"));
        assertFalse(controller.getFirstOpenState().firstOpen);
    }

    @Test
    public void eventsAreKeptAfterAFailureAndDeletedAfterASuccess() throws Exception {
        initialize(false);
        server.setFailing(true);
        controller.setPushEnabled(true);
        // One stored event against a failing server gives six upload attempts. After the last one,
        // the uploading flag is cleared and the event is still stored.
        assertEquals(6, server.await("/events", 6, 5000).size());
        await(() -> !controller.uploadingCurrently.get());
        assertEquals(1, database().getEventCount());

        server.setFailing(false);
        // After the server recovers, the next event is uploaded in one batch with the event that
        // was kept, so the last batch holds two, and the store empties.
        controller.setPushEnabled(false);
        await(() -> database().getEventCount() == 0);
        List<StubTrackingServer.Request> uploads = server.requests();
        JSONObject lastUpload = new JSONObject(uploads.get(uploads.size() - 1).body);
        assertEquals(2, lastUpload.getJSONArray("events").length());
    }

    @Test
    public void anUploadStoppedByForgetMeDoesNotBlockLaterUploads() throws Exception {
        initialize(false);
        // The forget-me flag stops the upload. After the flag is cleared, a direct uploadEvents
        // call must still deliver the stored event, so the stopped upload must not leave the
        // pipeline blocked.
        AbxController.gdprForgetMe = true;
        controller.setPushEnabled(true);
        drainThreads();

        AbxController.gdprForgetMe = false;
        controller.getLogThread().post(controller::uploadEvents);
        awaitEvent("set_push");
    }

    @Test
    public void storePastTheLimitLosesItsOldestEvents() throws Exception {
        initialize(false);
        AbxController.paused = true;
        // 1000 rows plus the event logged below make 1001. The 21 oldest are dropped, leaving 1001
        // − 21 = 980, and the first id moves on by 21.
        for (int i = 0; i < 1000; i++) {
            database().insertEvent("{}");
        }
        long oldest = database().getEventIdAt(0);
        controller.getLogThread().post(() -> controller.logEvent(new AbxEvent("abx", "trim", 0, null), "abx"));
        drainLogThread();

        assertEquals(980, database().getEventCount());
        assertEquals(oldest + 21, database().getEventIdAt(0));
    }

    @Test
    public void newDateRefetchesSettingsAndSendsOneDailyFirstOpen() throws Exception {
        initialize(false);
        advanceClock(Duration.ofSeconds(61));
        // The first batch run records today's date, in yyyyMMdd form, as the last daily first
        // open.
        assertEquals(CommonUtils.formatNow("yyyyMMdd"), database().getString("daily_first_open_prev_date"));

        restartProcess();
        // A past stored date makes the next batch run send daily_first_open and fetch settings
        // again. A later run on the same day sends no second daily_first_open.
        database().putString("daily_first_open_prev_date", "20000101");
        initialize(false);
        advanceClock(Duration.ofSeconds(61));
        awaitEvent("daily_first_open");
        assertEquals(3, server.await("/settings", 3, 5000).size());
        advanceClock(Duration.ofSeconds(60));
        assertEquals(1, countUploaded("daily_first_open"));
    }

    @Test
    public void serverSettingsAreSavedAndAppliedNowAndAtTheNextStart() throws Exception {
        // The server's settings set app_scan_off and cap custom properties at two keys, so of the
        // three keys a, b and c, only two are kept.
        server.setSettings("{\"app_scan_off\":true,\"max_custom_property_keys\":2}");
        initialize(false);
        await(() -> RemoteConfig.maxCustomPropertyKeys == 2);
        JSONObject three = new JSONObject().put("a", 1).put("b", 2).put("c", 3);
        assertEquals(2, controller.buildCustomProperties(three, "test", 0).length());
        assertTrue(RemoteConfig.appScanServerOff);

        restartProcess();
        // With the server failing after the restart, the values can only come from what was saved
        // during the first run.
        server.setFailing(true);
        initialize(false);
        assertEquals(2, RemoteConfig.maxCustomPropertyKeys);
        assertTrue(RemoteConfig.appScanServerOff);
    }
}
