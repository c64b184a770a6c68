/*
 * Checks how DeviceInfo derives the values placed in each event's device and identity parts: app
 * version, carrier, country, language, time-zone offset, time sync mode, advertising id and
 * location. It also checks the periodic installed-app scan. Each check sets the platform through
 * Robolectric shadows, Settings or the JVM default time zone, then reads the value from an
 * uploaded event or straight from a DeviceInfo. Some checks build a new DeviceInfo because they
 * change the device settings after initialize has run.
 */
package com.igaworks.v2.core;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceInfoTest extends AbxTestSupport {
    /**
     * Captured when the test object is built and restored after each test, because some tests
     * change the JVM-wide default time zone.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void deviceValuesAreInTheEvents() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2.3";
        shadowOf(telephony()).setNetworkOperatorName("TestCarrier");
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // GMT+09:00 is nine hours ahead, so the event's offset is 9 × 60 = 540 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        // With answer 0 and an advertising id answer that does not limit tracking, gaid-1 becomes
        // identity.adid.
        GooglePlayServicesUtil.answer = 0;
        AdvertisingIdClient.answer = new AdvertisingIdClient.Info("gaid-1", false);
        initialize(false);
        controller.setPushEnabled(true);

        JSONObject event = awaitEvent("set_push");
        JSONObject device = event.getJSONObject("device");
        assertEquals("1.2.3", device.getString("version_name"));
        assertEquals("Android", device.getString("os"));
        assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
        assertEquals(Build.BRAND, device.getString("brand"));
        assertEquals(Build.MANUFACTURER, device.getString("manufacturer"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("TestCarrier", device.getString("carrier"));
        assertEquals(Locale.getDefault().getCountry(), device.getString("country"));
        // The language is sent in upper case.
        assertEquals("EN", device.getString("language"));
        assertEquals(540, device.getInt("timezone_offset"));
        assertEquals(1, device.getInt("time_sync_mode"));
        assertFalse(device.getBoolean("limit_ad_tracking"));
        assertTrue(device.getBoolean("gps_enabled"));
        assertEquals("gaid-1", event.getJSONObject("identity").getString("adid"));
    }

    @Test
    public void advertisingIdFallsBackFromGoogleToDeviceSettingToGeneratedToAndroidId() throws Exception {
        initialize(false);
        DeviceInfo device = controller.deviceInfo;
        // With no Google advertising id answer, a "uuid:"-prefixed id is generated and stored, and
        // it serves as the advertising id.
        String generated = database().getString("abx_generated_device_id");
        assertTrue(generated.startsWith("uuid:"));
        assertEquals(generated, controller.advertisingId);
        assertEquals(generated, device.getAdvertisingId());

        // An id that limits tracking is not used: the generated id is still returned and only the
        // limit flag turns true.
        AdvertisingIdClient.answer = new AdvertisingIdClient.Info("gaid-2", true);
        assertEquals(generated, device.getAdvertisingId());
        assertTrue(device.isLimitAdTrackingEnabled());
        AdvertisingIdClient.answer = new AdvertisingIdClient.Info("gaid-3", false);
        // A Google id that does not limit tracking replaces the generated one, both in DeviceInfo
        // and in controller.advertisingId.
        assertEquals("gaid-3", device.getGoogleAdvertisingId());
        assertEquals("gaid-3", controller.advertisingId);
        assertFalse(device.isLimitAdTrackingEnabled());

        AdvertisingIdClient.answer = null;
        // With the manufacturer set to Amazon, a new DeviceInfo reads advertising_id and
        // limit_ad_tracking from Settings.Secure. It yields fire-1 and also updates the
        // controller.
        ShadowBuild.setManufacturer("Amazon");
        ContentResolver resolver = context.getContentResolver();
        Settings.Secure.putString(resolver, "advertising_id", "fire-1");
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        DeviceInfo fireDevice = new DeviceInfo(new InstallInfo(), context);
        assertEquals("fire-1", fireDevice.getAdvertisingId());
        assertEquals("fire-1", controller.advertisingId);
        assertFalse(fireDevice.isLimitAdTrackingEnabled());

        // When the secure-settings id is cleared, a new DeviceInfo falls back to ANDROID_ID. That
        // value also becomes AbxController.deviceId.
        Settings.Secure.putString(resolver, "advertising_id", null);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-1");
        assertEquals("android-1", new DeviceInfo(new InstallInfo(), context).getAdvertisingId());
        assertEquals("android-1", AbxController.deviceId);
    }

    @Test
    public void countryComesFromLocationThenNetworkThenLocale() throws Exception {
        initialize(false);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        final Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("KR");
        // createGeocoder is overridden so the geocoder this DeviceInfo makes answers with an
        // address in KR for the GPS fix.
        DeviceInfo device = new DeviceInfo(new InstallInfo(), context) {
            @Override
            protected Geocoder createGeocoder() {
                Geocoder geocoder = super.createGeocoder();
                shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
                return geocoder;
            }
        };
        assertEquals("KR", device.getCountry2());

        // With location off, the country comes from the network of a ready GSM SIM. "jp" is
        // returned upper-cased as "JP".
        device.setLocationEnabled(false);
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony()).setNetworkCountryIso("jp");
        assertEquals("JP", device.getCountry2());

        // With no SIM, neither location nor network gives a country, so the default locale's
        // country is used.
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(Locale.getDefault().getCountry(), device.getCountry2());
    }

    @Test
    public void languageTimeZoneAndTimeSyncFollowTheirRules() throws Exception {
        initialize(false);
        DeviceInfo device = controller.deviceInfo;
        RuntimeEnvironment.setQualifiers("ko-rKR");
        // "ko-rKR" gives "KO". A locale with a script, zh-Hans-CN, gives language and script as
        // "ZH-HANS". The bare "en" locale gives "unknown".
        assertEquals("KO", device.getLanguage2());
        RuntimeEnvironment.setQualifiers("b+zh+Hans+CN");
        assertEquals("ZH-HANS", device.getLanguage2());
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("unknown", device.getLanguage2());

        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
        // The offset is in minutes: −(3 × 60 + 30) = −210.
        assertEquals(-210, device.getTimeZoneOffset());
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(0, device.getTimeZoneOffset());

        // With AUTO_TIME off, the time type is the manual mode's value.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals(DeviceInfo.TimeSyncMode.manual.getValue(), device.getDeviceTimeType());
    }

    @Test
    public void locationListeningAndCoordinatesReachTheEvents() throws Exception {
        initialize(false);
        controller.setLocation(37.5, 127.0);
        controller.setRegistrationId("token-1");
        // Coordinates set through setLocation appear as device.latitude in the next event.
        assertEquals(37.5, awaitEvent("set_push").getJSONObject("device").getDouble("latitude"), 0);

        // Once listening is off, the later event has no latitude and DeviceInfo reports location
        // as disabled.
        controller.setLocationListening(false);
        controller.setPushEnabled(true);
        await(() -> uploadedEvents().size() == 2);
        assertFalse(uploadedEvents().get(1).getJSONObject("device").has("latitude"));
        assertFalse(controller.deviceInfo.isLocationEnabled());
    }

    @Test
    public void dueBatchRunScansInstalledAppsOnceWhenBothFlagsAreOn() throws Exception {
        Bundle metaData = new Bundle();
        // Level 2 is android.util.Log.VERBOSE, so AbxLog prints the scan's messages and the test
        // can read them from ShadowLog.
        metaData.putInt("abx_log_level", 2);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        initialize(false);
        // The first clock step is 61 s. The scan is skipped while the app has not enabled it, and
        // it logs the user flag as false.
        advanceClock(Duration.ofSeconds(61));
        assertTrue(ShadowLog.getLogsForTag("Adbrix_QA").toString().contains("User flag = false"));

        controller.setAppScanEnabled(true);
        advanceClock(Duration.ofSeconds(60));
        // Once enabled, the next step uploads the installed package list, which holds this app's
        // package, and records the scan time.
        String sent = server.await("/apps", 1, 5000).get(0).body;
        assertTrue(new JSONObject(sent).getJSONArray("packages").toString().contains(context.getPackageName()));
        await(() -> database().getLong("app_scan_last_time") != null);
        // A further 60 s step after a recorded scan must not send a second list.
        advanceClock(Duration.ofSeconds(60));

        // Even with the last scan time reset to 0, the server's off flag stops the scan. The list
        // count stays at one and the server flag is logged as false.
        RemoteConfig.appScanServerOff = true;
        database().putLong("app_scan_last_time", 0L);
        advanceClock(Duration.ofSeconds(60));
        drainThreads();
        assertEquals(1, server.await("/apps", 2, 200).size());
        assertTrue(ShadowLog.getLogsForTag("Adbrix_QA").toString().contains("Server Flag = false"));
    }
}
