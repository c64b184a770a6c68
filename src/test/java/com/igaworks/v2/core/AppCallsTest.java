/*
 * Drives the controller the way an app would and checks, through the recording server and the
 * storage, what user profile syncs, deeplinks, install referrers, push settings and a custom
 * device id lead to. Each test starts from the fresh controller, storage and server set up by
 * AbxTestSupport. Most tests call initialize(false) first, so no first_open event is mixed into
 * the uploads they count. The referrer test calls no initialize and only hands an Intent to
 * AbxReceiver.
 */
package com.igaworks.v2.core;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppCallsTest extends AbxTestSupport {
    /**
     * 1500 copies of 'x', longer than the 1024 characters the assertions expect to survive
     * validation.
     */
    private static final String TOO_LONG = new String(new char[1500]).replace('\0', 'x');

    @Test
    public void userPropertiesAreValidatedStoredAndSyncedOnce() throws Exception {
        initialize(false);
        AdBrixRm.UserProperties update = new AdBrixRm.UserProperties();
        // The long value is placed at the top level, inside a nested object and inside an array,
        // so the test checks that the cut reaches every depth.
        update.userProperties = new JSONObject().put("bio", TOO_LONG)
                .put("pet", new JSONObject().put("name", TOO_LONG)).put("tags", new JSONArray().put(TOO_LONG));
        update.user_snapshot_id = "snapshot-1";
        controller.updateUserProperties(update);

        JSONObject sent = new JSONObject(server.await("/profile", 1, 5000).get(0).body);
        JSONObject properties = sent.getJSONObject("properties");
        // Each of the three strings arrives cut from 1500 to 1024 characters.
        assertEquals(1024, properties.getString("bio").length());
        assertEquals(1024, properties.getJSONObject("pet").getString("name").length());
        assertEquals(1024, properties.getJSONArray("tags").getString(0).length());
        assertEquals("snapshot-1", sent.getString("user_snapshot_id"));
        assertEquals("snapshot-1", database().getString("user_snapshot_id"));
        // The merged profile is stored locally at once. The server-reflection copy is awaited
        // because it is written only after the sync has come back.
        assertEquals(properties.toString(), database().getString("abx:userProfile"));
        await(() -> properties.toString().equals(database().getString("abx:userProfile:serverReflection")));

        // Sending the same properties again must not produce a second sync: asking for two profile
        // requests within 200 ms still returns one.
        controller.updateUserProperties(update);
        drainThreads();
        assertEquals(1, server.await("/profile", 2, 200).size());
    }

    @Test
    public void profileMergeStopsAt100KeysAndSyncsOneAtATime() throws Exception {
        initialize(false);
        // With the syncing flag already set, the update is merged and stored but not sent.
        controller.profileSyncing.set(true);
        AdBrixRm.UserProperties update = new AdBrixRm.UserProperties();
        update.userProperties = new JSONObject();
        for (int i = 0; i < 120; i++) {
            update.userProperties.put("key" + i, i);
        }
        controller.updateUserProperties(update);
        drainThreads();
        // 120 keys are offered and 100 are kept, so keys 100 to 119 are dropped.
        assertEquals(100, controller.getUserProfile().length());
        assertTrue(server.await("/profile", 1, 200).isEmpty());

        controller.profileSyncing.set(false);
        controller.updateUserProperties(update);
        // Once the flag is clear, the next update sends the 100 stored keys in one request, and
        // the flag is released after that request.
        assertEquals(100, new JSONObject(server.await("/profile", 1, 5000).get(0).body).getJSONObject("properties").length());
        await(() -> !controller.profileSyncing.get());
    }

    @Test
    public void deeplinkWithTrackingParametersOrOnTheAppLinkHostIsSent() throws Exception {
        initialize(false);
        // Only the third and fourth links reach the server. The plain link and the one with only
        // utm_source produce no upload, as the two-event count below shows.
        controller.handleDeeplink(Uri.parse("myapp://home"));
        controller.handleDeeplink(Uri.parse("myapp://home?utm_source=mail"));
        controller.handleDeeplink(Uri.parse("myapp://home?abx_tid=adkey-1&abx_tracker_id=tracker-1"));
        controller.handleDeeplink(Uri.parse("https://" + APP_KEY + ".links.tracker.example/promo?x=1"));

        JSONObject deeplink = awaitEvent("deeplink_open");
        JSONObject properties = deeplink.getJSONObject("properties");
        // The payload is the whole link. abx_tid is copied to deeplink_adkey, and abx_tracker_id
        // keeps its name.
        assertEquals("myapp://home?abx_tid=adkey-1&abx_tracker_id=tracker-1", properties.getString("deeplink_payload"));
        assertEquals("adkey-1", properties.getString("deeplink_adkey"));
        assertEquals("tracker-1", properties.getString("abx_tracker_id"));
        // Waits for the store to empty and the threads to go idle, so the event count below is
        // final.
        await(() -> database().getEventCount() == 0);
        drainThreads();
        List<JSONObject> events = uploadedEvents();
        assertEquals(2, events.size());
        assertTrue(events.get(1).getJSONObject("properties").getString("deeplink_payload").contains(".links.tracker.example/promo"));
    }

    @Test
    public void installReferrerWithADeeplinkReachesTheListener() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        controller.setDeferredDeeplinkListener(received::add);
        String referrer = "utm_source=ads&deeplink=myapp%3A%2F%2Fpromo%3Fid%3D7";
        new AbxReceiver().onReceive(context, new Intent(AbxReceiver.ACTION_INSTALL_REFERRER).putExtra("referrer", referrer));

        assertEquals("myapp://promo?id=7", received.poll(5, TimeUnit.SECONDS));
        assertEquals(referrer, database().getString("abx:referrer"));

        new AbxReceiver().onReceive(context, new Intent(AbxReceiver.ACTION_INSTALL_REFERRER).putExtra("referrer", "utm_source=ads"));
        // A referrer without a deeplink must leave the listener silent for 300 ms.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pushSettingsAreStoredSentAndKeptAcrossARestart() throws Exception {
        initialize(false);
        controller.setRegistrationId("token-1");
        controller.setPushEnabled(true);

        awaitEvent("set_push");
        // Each of the two calls uploads an event: registration_id is in the first and push_enable
        // in the second.
        await(() -> uploadedEvents().size() == 2);
        List<JSONObject> events = uploadedEvents();
        assertEquals("token-1", events.get(0).getJSONObject("identity").getString("registration_id"));
        assertTrue(events.get(1).getJSONObject("identity").getBoolean("push_enable"));

        // The restart keeps storage, so the new controller reads both settings back from it during
        // initialize.
        restartProcess();
        initialize(false);
        assertEquals("token-1", controller.registrationId);
        assertTrue(controller.pushEnabled);
    }

    @Test
    public void customDeviceIdIsStoredAndInLaterEvents() throws Exception {
        initialize(false);
        controller.setCustomDeviceId("custom-7");
        controller.setRegistrationId("token-1");

        // The custom id set before the push call appears in that later event's identity and is
        // stored under customDeviceId.
        assertEquals("custom-7", awaitEvent("set_push").getJSONObject("identity").getString("custom_device_id"));
        assertEquals("custom-7", database().getString("customDeviceId"));
    }
}
