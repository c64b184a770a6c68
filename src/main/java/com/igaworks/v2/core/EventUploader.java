/*
 * Turns an AbxEvent into the JSON object that is stored and later uploaded, and wraps a batch of
 * such objects into the upload body. buildEvent reads the controller's shared state: the previous
 * event, the identity fields and DeviceInfo. It then records this event as the new previous one,
 * both in the controller's PreviousEvent and in AbxDatabase. Events therefore chain in the order
 * they are built, one at a time. buildBulkPayload adds the app key and the qa flag given at
 * creation.
 */
package com.igaworks.v2.core;

import android.content.Context;

import com.igaworks.v2.core.internal.model.AbxEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds what is stored for an event and what is sent for a batch of them.
 */
public class EventUploader {
    public static final String EVENTS_URL_FORMAT = "/v1/%s/events";

    private final Context context;
    private final AbxController controller;
    private final boolean qa;

    private EventUploader(Context context, AbxController controller, boolean qa) {
        this.context = context;
        this.controller = controller;
        this.qa = qa;
    }

    /**
     * qa marks the batches for the QA endpoint.
     */
    public static EventUploader create(Context context, AbxController controller, boolean qa) {
        return new EventUploader(context, controller, qa);
    }

    /**
     * The event with the one before it, the identity it belongs to and the device it happened on.
     * It then becomes the previous event, in memory and in storage.
     */
    public JSONObject buildEvent(AbxEvent event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", event.id);
        json.put("group", event.group);
        json.put("name", event.name);
        json.put("time", event.time);
        // A null properties value becomes an empty object, so the stored body always has an object
        // here.
        json.put("properties", event.properties == null ? new JSONObject() : event.properties);

        PreviousEvent previous = controller.getPreEvent();
        // Read before previous.set below, so these fields describe the event built just before
        // this one.
        json.put("prev_id", previous.id);
        json.put("prev_group", previous.group);
        json.put("prev_name", previous.name);

        JSONObject identity = new JSONObject();
        identity.put("adid", controller.advertisingId);
        identity.put("android_id", AbxController.deviceId);
        identity.put("custom_device_id", controller.customDeviceId);
        identity.put("user_id", controller.userId);
        identity.put("user_id_hash", controller.userIdHash);
        identity.put("registration_id", controller.registrationId);
        identity.put("push_enable", controller.pushEnabled);
        identity.put("first_open_id", controller.getFirstOpenId());
        identity.put("deeplink_id", controller.getDeeplinkId());
        json.put("identity", identity);

        DeviceInfo device = controller.deviceInfo;
        JSONObject deviceJson = new JSONObject();
        deviceJson.put("version_name", device.getVersionName());
        deviceJson.put("os", device.getOsName());
        deviceJson.put("os_version", device.getOsVersion());
        deviceJson.put("brand", device.getBrand());
        deviceJson.put("manufacturer", device.getManufacturer());
        deviceJson.put("model", device.getModel());
        deviceJson.put("carrier", device.getCarrier());
        deviceJson.put("country", device.getCountry2());
        deviceJson.put("language", device.getLanguage2());
        deviceJson.put("timezone_offset", device.getTimeZoneOffset());
        deviceJson.put("time_sync_mode", device.getDeviceTimeType());
        deviceJson.put("limit_ad_tracking", device.isLimitAdTrackingEnabled());
        deviceJson.put("gps_enabled", device.isGpsEnabled());
        // Coordinates are added only when location is enabled, with index 0 used as latitude and
        // index 1 as longitude.
        if (device.isLocationEnabled()) {
            double[] coordinates = device.getCoordinates();
            deviceJson.put("latitude", coordinates[0]);
            deviceJson.put("longitude", coordinates[1]);
        }
        json.put("device", deviceJson);

        // Updated only after the whole object is built, so a JSONException above leaves the
        // previous event as it was.
        previous.set(event.id, event.group, event.name);
        AbxDatabase database = AbxDatabase.getInstance(context, null);
        // Also written under the pre_evt_* keys, each one a separate upsert.
        database.putString("pre_evt_id", event.id);
        database.putString("pre_evt_group", event.group);
        database.putString("pre_evt_name", event.name);
        return json;
    }

    /**
     * The events array goes in as passed; qa is the flag given to create.
     */
    public JSONObject buildBulkPayload(JSONArray events) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("app_key", AbxController.appKey);
        payload.put("qa", qa);
        payload.put("events", events);
        return payload;
    }
}
