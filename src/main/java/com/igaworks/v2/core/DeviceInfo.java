/*
 * Collects device and app attributes: the advertising identifier, OS and hardware fields, carrier,
 * country, language, Play Services availability, time zone offset and the automatic-time setting,
 * plus the most recent last-known location and caller-set coordinates. Public getters go through a
 * lazily built inner cache whose constructor reads every value once, but most getters call the
 * matching reader again, so those results reflect the device at call time. Reading the advertising
 * id also records identifiers with AbxController as IdentifierProcessor objects and notifies the
 * listener. The locationEnabled flag gates both location lookup and the location-based country
 * lookup.
 */
package com.igaworks.v2.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.igaworks.v2.core.util.common.AbxLog;
import com.igaworks.v2.core.util.common.CommonUtils;
import com.igaworks.v2.core.processor.event.IdentifierProcessor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
    /**
     * Notified from inside the advertising-id readers, including during cache construction, so it
     * must be non-null before the first getter or initialize call.
     */
    private DeviceInfoListener listener;
    /**
     * Used by the cache for the language lookup, the generated-id database and the advertising-id
     * readers; other lookups use AbxController's app context instead.
     */
    private Context context;
    /**
     * Created on first use by getCache; its constructor performs every device read, including
     * identifier registration and listener callbacks.
     */
    private DeviceInfoCache cache;
    /**
     * Defaults to true, so location is consulted until setLocationEnabled(false) is called; a
     * change affects later country reads, not the country already read by the cache constructor.
     */
    private boolean locationEnabled = true;
    /**
     * Caller-supplied coordinates, kept apart from any location read from LocationManager.
     */
    private Coordinates coordinates = new Coordinates();

    public DeviceInfo(DeviceInfoListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    private DeviceInfoCache getCache() {
        // Lazy creation means the first getter call pays for all the reads in the cache
        // constructor; later calls reuse the same instance.
        if (cache == null) {
            cache = new DeviceInfoCache();
        }
        return cache;
    }

    public void initialize() {
        // Forces cache construction up front, so the identifier registrations and listener
        // callbacks made while building it happen here rather than on the first getter call.
        getCache();
    }

    /**
     * 광고식별자
     */
    public String getAdvertisingId() {
        // Runs the full advertising-id resolution again on each call, so every call may register
        // identifiers with AbxController and notify the listener again.
        return getCache().getStringValue(StringProperty.advertisingId);
    }

    /**
     * 버전 정보
     */
    public String getVersionName() {
        return getCache().getStringValue(StringProperty.versionName);
    }

    /**
     * 기기 OS 정보
     */
    public String getOsName() {
        return getCache().getStringValue(StringProperty.osName);
    }

    /**
     * 기기 OS버전
     */
    public String getOsVersion() {
        return getCache().getStringValue(StringProperty.osVersion);
    }

    /**
     * 기기 브랜드
     */
    public String getBrand() {
        return getCache().getStringValue(StringProperty.brand);
    }

    /**
     * 기기 제조사
     */
    public String getManufacturer() {
        return getCache().getStringValue(StringProperty.manufacturer);
    }

    /**
     * 기기 모델명
     */
    public String getModel() {
        return getCache().getStringValue(StringProperty.model);
    }

    /**
     * 통신사
     */
    public String getCarrier() {
        return getCache().getStringValue(StringProperty.carrier);
    }

    /**
     * 국가 코드
     */
    public String getCountry2() {
        return getCache().getStringValue(StringProperty.country);
    }

    /**
     * 언어 코드
     */
    public String getLanguage2() {
        return getCache().getStringValue(StringProperty.language);
    }

    /**
     * Google 광고식별자
     */
    public String getGoogleAdvertisingId() {
        // Same lookup as getAdvertisingId, so it can return an Fire, generated or Android ID value
        // when no Google id is available.
        return getCache().getStringValue(StringProperty.advertisingId);
    }

    /**
     * 추적 제한 여부
     */
    public boolean isLimitAdTrackingEnabled() {
        // Returns the flag stored by the most recent advertising-id read; it stays true if no read
        // has managed to set it.
        return getCache().getBoolValue(BoolProperty.limitAdTrackingEnabled);
    }

    /**
     * Google Play 서비스 구동 가능 여부
     */
    public boolean isGpsEnabled() {
        // Checks Play Services through reflection again on each call.
        return getCache().getBoolValue(BoolProperty.gpsEnabled);
    }

    /**
     * 기기 Time Zone Offset
     */
    public int getTimeZoneOffset() {
        // Minutes east of GMT, recomputed on each call; see readTimeZoneOffset for the accepted
        // format.
        return getCache().getIntValue(IntProperty.timeZoneOffset);
    }

    /**
     * 기기 시간 설정 방식
     */
    public int getDeviceTimeType() {
        // One of the TimeSyncMode values: 0 unknown, 1 auto, 2 manual.
        return getCache().getIntValue(IntProperty.deviceTimeType);
    }

    /**
     * 기기 좌표 정보
     */
    public Location getLastKnownLocation() {

        Location location = null;

        // With location disabled no system service is touched and the result is null.
        if(!isLocationEnabled()) {
            return location;
        }

        // Uses AbxController's app context rather than the context field passed to the
        // constructor.
        LocationManager locationManager = (LocationManager) AbxController.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = null;

            // Without location permission getProviders can throw; the list then stays null and the
            // method ends with a null location.
            try {
                providers = locationManager.getProviders(true);
            }catch(SecurityException securityException) {
                providers = null;
            }

            List<Location> locations = new ArrayList<Location>();

            if (providers != null) {
                // A provider that is unknown or needs a missing permission is skipped instead of
                // aborting the whole search.
                for (String provider : providers) {
                    try {
                        Location lastKnown = locationManager.getLastKnownLocation(provider);
                        if (lastKnown != null) {
                            locations.add(lastKnown);
                        }
                    } catch (IllegalArgumentException e) {
                        continue;
                    }catch (SecurityException securityException) {
                        continue;
                    }
                }
            }

            // Starting at -1 lets any fix with a non-negative time win; among several fixes the
            // one with the largest getTime is kept, for example a fix at 2000 ms beats one at 1500
            // ms.
            long maxUpdate = -1;
            for (Location candidate : locations) {
                long currentUpdate = candidate.getTime();
                if (currentUpdate > maxUpdate) {
                    maxUpdate = currentUpdate;
                    location = candidate;
                }
            }

            return location;
        }
        // Reached only when the system returns no LocationManager.
        return null;
    }

    /**
     * 위치 정보 사용 여부
     */
    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * 위치 정보 수집 여부를 설정합니다.
     *
     * @param locationEnabled true - Adbrix내부에서 위치정보를 사용합니다.
     *                        false - Adbrix내부에서 위치정보를 사용하지 않습니다.
     */
    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setCoordinates(double latitude, double longitude) {
        // Recreates the holder if it was cleared, so both coordinate methods work without a null
        // check by the caller.
        if(coordinates == null) {
            coordinates = new Coordinates();
        }

        coordinates.setLatLng(latitude, longitude);
    }

    /**
     * Returns {latitude, longitude}, both 0.0 until setCoordinates is called.
     */
    public double[] getCoordinates() {
        if(coordinates == null) {
            coordinates = new Coordinates();
        }
        return coordinates.getLatLng();
    }

    /**
     * Protected so a subclass can supply a different Geocoder; English is passed as the locale for
     * the returned addresses.
     */
    protected Geocoder createGeocoder() {
        return new Geocoder(AbxController.getInstance().getAppContext(), Locale.ENGLISH);
    }

    public enum IntProperty {
        deviceTimeType,
        timeZoneOffset
    }

    public enum BoolProperty {
        limitAdTrackingEnabled,
        gpsEnabled
    }

    /**
     * The int codes are what getDeviceTimeType returns.
     */
    public enum TimeSyncMode {
        unknown(0),
        auto(1),
        manual(2);
        private int value;
        TimeSyncMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum StringProperty {
        androidDeviceId,
        advertisingId,
        country,
        versionName,
        osName,
        osVersion,
        brand,
        manufacturer,
        model,
        carrier,
        language
    }

    /**
     * Inner, non-static class, so it reads the outer context, listener and locationEnabled fields
     * and calls the outer getLastKnownLocation and createGeocoder.
     */
    private class DeviceInfoCache {
        /**
         * Starts true and is overwritten only by a successful Google advertising-id read or by the
         * Fire id read.
         */
        private boolean limitAdTracking = true;
        private String advertisingId;
        private String androidId;
        private String versionName;
        private String osName;
        private String osVersion;
        private String brand;
        private String manufacturer;
        private String model;
        private String carrier;
        private String country;
        private String language;
        private boolean gpsEnabled;
        private int timeZoneOffset;
        private int deviceTimeType;

        /**
         * Field order matters for side effects: readAdvertisingId runs first and sets androidId,
         * advertisingId and limitAdTracking, registers identifiers and notifies the listener
         * before any other value is read.
         */
        public DeviceInfoCache() {
            this.advertisingId = readAdvertisingId(context);
            this.versionName = readVersionName();
            this.osName = readOsName();
            this.osVersion = readOsVersion();
            this.brand = readBrand();
            this.manufacturer = readManufacturer();
            this.model = readModel();
            this.carrier = readCarrier();
            this.country = readCountry();
            this.language = readLanguage();
            this.gpsEnabled = checkGooglePlayServices();
            this.timeZoneOffset = readTimeZoneOffset();
            this.deviceTimeType = readTimeSyncMode();
        }

        /**
         * Every property except androidDeviceId is read again rather than taken from the fields
         * filled by the constructor.
         */
        private String getStringValue(StringProperty property) {
            String result = null;

            switch (property) {
                case advertisingId:
                    result = readAdvertisingId(context);
                    break;
                case versionName:
                    result = readVersionName();
                    break;
                case osName:
                    result = readOsName();
                    break;
                case osVersion:
                    result = readOsVersion();
                    break;
                case brand:
                    result = readBrand();
                    break;
                case manufacturer:
                    result = readManufacturer();
                    break;
                case model:
                    result = readModel();
                    break;
                case carrier:
                    result = readCarrier();
                    break;
                case country:
                    result = readCountry();
                    break;
                case language:
                    result = readLanguage();
                    break;
                case androidDeviceId:
                    // The stored Android ID is returned here, set by readAndroidId during the
                    // latest advertising-id read.
                    result = androidId;
                    break;
            }

            return result;
        }

        private boolean getBoolValue(BoolProperty property) {
            boolean result = false;

            // gpsEnabled is checked again; limitAdTrackingEnabled comes from the last
            // advertising-id read.
            switch (property) {
                case gpsEnabled:
                    result = checkGooglePlayServices();
                    break;
                case limitAdTrackingEnabled:
                    result = limitAdTracking;
                    break;
            }

            return result;
        }

        private int getIntValue(IntProperty property) {
            int result = 0;

            // Both values are recomputed; an unmatched property would give 0.
            switch (property) {
                case timeZoneOffset:
                    result = readTimeZoneOffset();
                    break;
                case deviceTimeType:
                    result = readTimeSyncMode();
                    break;
            }

            return result;
        }

        private String readVersionName() {

            String versionName = null;

            try {
                // Version name of the app's own package; stays null if the package lookup fails.
                versionName = AbxController.getInstance().getAppContext().getPackageManager().getPackageInfo(AbxController.getInstance().getAppContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            return versionName;
        }

        private int readTimeZoneOffset() {
            int offset = 0;

            // The "z" pattern gives the zone name in the default locale, which may be a GMT offset
            // or an abbreviation.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("z", Locale.getDefault());
            String timeZone = simpleDateFormat.format(System.currentTimeMillis());

            // "GMT+09:00" 형식일 때만 분 단위 offset 계산
            if (!CommonUtils.isEmpty(timeZone) && timeZone.length() == 9) {
                try {
                    // For "GMT+09:00", substring(4) is "09:00" and the split gives ["09", "00"],
                    // so the offset is 9 * 60 + 0 = 540.
                    String[] offsetStr = timeZone.substring(4).split(":");

                    offset = (Integer.valueOf(offsetStr[0]) * 60) + (Integer.valueOf(offsetStr[1]));

                    // The sign is at index 3; "GMT-03:30" gives 3 * 60 + 30 = 210, negated to
                    // -210. Any nine-character string that does not parse ends up as 0.
                    if (timeZone.charAt(3) != '+') {
                        offset *= (-1);
                    }
                } catch (Exception e) {
                    Log.d("Adbrix_QA", "ERROR :: Can't get time zone offset");
                    offset = 0;
                }
            }

            return offset;
        }

        private int readTimeSyncMode() {
            int syncTime = -1;

            // AUTO_TIME lives in Settings.Global from API 17 and in Settings.System before that;
            // -1 is the default when the setting cannot be read.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                syncTime = Settings.Global.getInt(AbxController.getInstance().getAppContext().getContentResolver(), Settings.Global.AUTO_TIME, -1);
            } else {
                syncTime = Settings.System.getInt(AbxController.getInstance().getAppContext().getContentResolver(), Settings.System.AUTO_TIME, -1);
            }

            // 1 maps to auto (1), 0 to manual (2), and -1 or any other value to unknown (0).
            if (syncTime == 1)
                return TimeSyncMode.auto.getValue();
            else if (syncTime == 0)
                return TimeSyncMode.manual.getValue();
            else
                return TimeSyncMode.unknown.getValue();
        }

        private String readOsName() {
            // Constant, independent of the device.
            return "Android";
        }

        private String readOsVersion() {
            return Build.VERSION.RELEASE;
        }

        private String readBrand() {
            return Build.BRAND;
        }

        private String readManufacturer() {
            return Build.MANUFACTURER;
        }

        private String readModel() {
            return Build.MODEL;
        }

        private String readCarrier() {

            String carrier = null;

            // Any failure, such as a null TelephonyManager, leaves the carrier null.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) AbxController.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                carrier = telephonyManager.getNetworkOperatorName();
            } catch (Exception e) {
            }

            return carrier;
        }

        private String readCountry() {

            // Fallback chain: geocoded location, then the network country, then the default
            // locale, moving on whenever the previous step gives null or empty. The locale country
            // itself can be an empty string.
            String country = readCountryFromLocation();

            if (CommonUtils.isEmpty(country))
                country = readCountryFromNetwork();

            if (CommonUtils.isEmpty(country))
                country = readCountryFromLocale();

            return country;
        }

        private String readCountryFromLocation() {
            // Checked here as well as inside getLastKnownLocation, so a disabled flag skips the
            // Geocoder entirely.
            if(!isLocationEnabled()) {
                return null;
            }

            Location location = getLastKnownLocation();

            if(location == null) {
                return null;
            }

            try {
                // Geocoder.isPresent is false when the device has no geocoding backend.
                if(!Geocoder.isPresent()) {
                    return null;
                }

                Geocoder geocoder = createGeocoder();
                // Asks for at most one address; the first non-null address decides the country
                // code, which may itself be null.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if(addresses != null) {
                    for(Address address : addresses) {
                        if(address != null) {
                            return address.getCountryCode();
                        }
                    }
                }
            }catch (IOException e) {
                return null;
            } catch (NullPointerException e) {
                return null;
            } catch (NoSuchMethodError e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            } catch (IllegalStateException e) {
                return null;
            }

            return null;
        }

        /**
         * Requires a ready SIM and skips CDMA phones. The value comes from the current network, not
         * the SIM. Upper-casing with Locale.US avoids locale-specific case rules.
         */
        private String readCountryFromNetwork() {
            try {
                TelephonyManager manager =
                        (TelephonyManager) AbxController.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

                if (TelephonyManager.SIM_STATE_READY != manager.getSimState()) // sim이 유효하지 않다면
                    return null;

                if (TelephonyManager.PHONE_TYPE_CDMA != manager.getPhoneType()) {
                    String networkCountryCode = manager.getNetworkCountryIso(); // 네트워크 country code 값을 가져온다.
                    if (networkCountryCode != null) {
                        return networkCountryCode.toUpperCase(Locale.US);
                    }
                }
            } catch (Exception e) {
                // Any telephony failure also yields null, sending readCountry to the locale
                // fallback.
                return null;
            }

            return null;
        }

        private String readCountryFromLocale() {
            // May be an empty string when the default locale has no country part.
            return Locale.getDefault().getCountry();
        }

        /**
         * 언어 정보 조회
         */
        @SuppressLint("NewApi")
        private String readLanguage() {

            // Starts from the default locale; on API 24 and later the first locale of the resource
            // configuration replaces it.
            String language = Locale.getDefault().toString();

            try {
                if (Build.VERSION.SDK_INT >= 24 && context != null && context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().getLocales() != null && context.getResources().getConfiguration().getLocales().size() > 0) {

                    language = context.getResources().getConfiguration().getLocales().get(0).toString();

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString();
                    }
                }
            } catch (Exception e) {
                AbxLog.log(context, "Adbrix_QA", "GetLanguage Error: " + e.getMessage(), Log.WARN, true);
                // getLanguage has no underscore, so after an exception the split below always
                // gives "unknown".
                language = Locale.getDefault().getLanguage();
            }

            // Only tokens separated by "_" count: "en" gives "unknown", "en_US" gives "EN", and
            // "zh_CN_#Hans" gives ["zh", "CN", "#Hans"], so "ZH-HANS". The country token is never
            // part of the result.
            String[] languageArr = language.split("_");
            String lang = "unknown";
            if (languageArr.length < 2) {
                lang = "unknown";
            } else if (languageArr.length == 2) {
                lang = languageArr[0].toUpperCase();
            } else {
                languageArr[2] = languageArr[2].replaceAll("#", ""); // #Hans 처리
                lang = languageArr[0].toUpperCase() + "-" + languageArr[2].toUpperCase();
            }

            return lang;
        }

        private String readAndroidId() {
            // Stores the value in the cache field that getStringValue(androidDeviceId) returns and
            // that readAdvertisingId uses as its last fallback.
            androidId = Settings.Secure.getString(AbxController.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // Each call registers another ANDROID_ID identifier with AbxController, passing false
            // as the third argument.
            AbxController.getInstance().addEventProcessor(new IdentifierProcessor(IdentifierProcessor.Type.ANDROID_ID, androidId, false));


            return androidId;
        }

        private String readGeneratedId() {
            // Once stored under this key, the same "uuid:"-prefixed random UUID is returned on
            // every later call, as long as the database keeps it.
            String aid = AbxDatabase.getInstance(context, null).getString("abx_generated_device_id");
            if (CommonUtils.isEmpty(aid)) {
                aid = "uuid:" + UUID.randomUUID().toString();
                AbxDatabase.getInstance(context, null).putString("abx_generated_device_id", aid);
            }


            // Registered as ABX_DEVICE_ID with true as the third argument on every call, whether
            // the id was just created or read back.
            AbxController.getInstance().addEventProcessor(new IdentifierProcessor(IdentifierProcessor.Type.ABX_DEVICE_ID, aid, true));


            return aid;
        }

        private String readAdvertisingId(Context context) {
            // Order: Google id, then (only if empty) the Fire id when the manufacturer string
            // matches, otherwise the generated id.
            String aid = readGoogleAdvertisingId(context);
            if (CommonUtils.isEmpty(aid)) {
                // Amazon "기기" 인 경우에만 적용
                if ("Amazon".equals(readManufacturer())) {
                    aid = readFireAdvertisingId();
                } else {
                    aid = readGeneratedId();
                }
            }
            // Always runs, even when an id was found, so androidId is fresh before the fallback
            // below reads it.
            readAndroidId();

            if (CommonUtils.isEmpty(aid)) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "----------------------------WARNING-----------------------------", Log.INFO, false);
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "WARNING :: Can't get device's google advertising id, You might be restricted within narrow limits. ", Log.INFO, false);
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "WARNING :: You can't use features including attribution, postback, etc ...", Log.INFO, false);
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "----------------------------WARNING-----------------------------", Log.INFO, false);
                // Last resort: the Android ID, which itself may be null.
                aid = androidId;
            }
            // Called on every path, so a successful Google read notifies the listener twice: once
            // inside readGoogleAdvertisingId and once here.
            listener.onAdvertisingIdChecked();

            return aid;
        }

        /**
         * Amazon Fire Ad Id
         */
        private String readFireAdvertisingId() {
            ContentResolver cr = AbxController.getInstance().getAppContext().getContentResolver();
            // A missing "limit_ad_tracking" entry counts as 0, so tracking is treated as not
            // limited.
            limitAdTracking = (Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1);
            advertisingId = Settings.Secure.getString(cr, "advertising_id");

            // Registered as FIRE_AID even when the stored id is null.
            AbxController.getInstance().addEventProcessor(new IdentifierProcessor(IdentifierProcessor.Type.FIRE_AID, advertisingId, limitAdTracking));

            return advertisingId;
        }

        /**
         * Google Ad Id
         */
        private String readGoogleAdvertisingId(Context context) {
            try {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Try to get GAID again!", Log.DEBUG, true);

                // Reflection keeps Play Services optional: without the library a
                // ClassNotFoundException is logged and the method returns the current
                // advertisingId field.
                Class advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);

                Object obj = getAdvertisingIdInfoMethod.invoke(null, AbxController.getInstance().getAppContext());

                Method isLimitAdTrackingEnabledMethod = obj.getClass().getMethod("isLimitAdTrackingEnabled");

                // A null flag counts as not limited.
                Boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(obj);
                if (limitAdTracking == null) {
                    limitAdTracking = false;
                }
                this.limitAdTracking = limitAdTracking.booleanValue();

                // When tracking is limited the real id is not read; the persistent generated id is
                // used instead and registered as the Google id.
                if (this.limitAdTracking) {
                    advertisingId = readGeneratedId();
                } else {
                    Method getIdMethod = obj.getClass().getMethod("getId");
                    advertisingId = (String) getIdMethod.invoke(obj);

                }

                // Reached only if every reflective call succeeded.
                listener.onAdvertisingIdChecked();

                AbxController.getInstance().addEventProcessor(new IdentifierProcessor(IdentifierProcessor.Type.GOOGLE_AID, advertisingId, this.limitAdTracking));
            } catch (ClassNotFoundException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services SDK not found! :" + e.getMessage(), Log.INFO, false);
            } catch (NoSuchMethodException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "NoSuchMethodException : " + e.getMessage(), Log.INFO, false);
            } catch (SecurityException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "SecurityException : " + e.getMessage(), Log.INFO, false);
            } catch (NullPointerException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "NullPointerException: " + e.getMessage(), Log.INFO, false);
            } catch (IllegalAccessException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "IllegalAccessException : " + e.getMessage(), Log.INFO, false);
            } catch (IllegalArgumentException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "IllegalArgumentException : " + e.getMessage(), Log.INFO, false);
            } catch (InvocationTargetException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services not available! : " + e.getMessage(), Log.INFO, false);
            } catch (Exception e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Encountered an error connecting to Google Play Services! : " + e.getMessage(), Log.INFO, true);
            }

            // On any caught failure this is whatever advertisingId already held, possibly null or
            // a value from an earlier read.
            return advertisingId;
        }

        /**
         * Google Play Service 동작 가능 여부
         */
        private boolean checkGooglePlayServices() {
            try {
                // Looked up by name so the check compiles and runs without Play Services; a
                // missing class ends in a logged message and false.
                Class playServiceClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");

                Method isGooglePlayServicesAvailable = playServiceClass.getMethod("isGooglePlayServicesAvailable", Context.class);

                Object obj = isGooglePlayServicesAvailable.invoke(null, AbxController.getInstance().getAppContext());
                Integer connectionResult = (Integer) obj;

                // A result of 0 is the Play Services success code; any other code or a null result
                // means unavailable.
                return connectionResult != null && connectionResult.intValue() == 0;
            } catch (NoClassDefFoundError e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services Util not found!", Log.INFO, true);
            } catch (ClassNotFoundException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services Util not found!", Log.INFO, true);
            } catch (NoSuchMethodException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services not available", Log.INFO, true);
            } catch (InvocationTargetException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services not available", Log.INFO, true);
            } catch (IllegalAccessException e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Google Play Services not available", Log.INFO, true);
            } catch (Exception e) {
                AbxLog.log(AbxController.getInstance().getAppContext(), "Adbrix_QA", "Error when checking for Google Play Services: " + e, Log.INFO, true);
            }

            return false;
        }
    }

    /**
     * Plain holder for caller-set coordinates, starting at 0.0, 0.0.
     */
    private class Coordinates {
        private double latitude = 0.0;
        private double longitude = 0.0;

        public void setLatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double[] getLatLng() {
            // A new array on each call, so changes made by the caller do not reach the stored
            // values.
            return new double[] {latitude, longitude};
        }

    }
}
