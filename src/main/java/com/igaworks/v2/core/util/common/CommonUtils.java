package com.igaworks.v2.core.util.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {
    /**
     * SUFFIX keeps what follows the "abx:" prefix of a key.
     */
    public enum KeyFormat {
        SUFFIX
    }

    private static final String ABX_PREFIX = "abx:";

    private CommonUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Now, read through System.currentTimeMillis, in the given SimpleDateFormat pattern.
     */
    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis()));
    }

    /**
     * The referrer is a URL-encoded query string ("utm_source=a&deeplink=app%3A%2F%2Fhome"). Null
     * when the key is absent.
     */
    public static String getReferrerValue(String referrer, String key) {
        if (isEmpty(referrer)) {
            return null;
        }
        try {
            for (String pair : referrer.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(key)) {
                    return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            android.util.Log.w("Adbrix_QA", "Referrer can not be decoded: " + e.getMessage());
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Same keys with the same values, nested objects and arrays compared the same way; key order
     * does not count.
     */
    public static boolean isSameJson(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject left = (JSONObject) a;
            JSONObject right = (JSONObject) b;
            if (left.length() != right.length()) {
                return false;
            }
            for (String key : keyList(left)) {
                if (!right.has(key) || !isSameJson(left.opt(key), right.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray left = (JSONArray) a;
            JSONArray right = (JSONArray) b;
            if (left.length() != right.length()) {
                return false;
            }
            for (int i = 0; i < left.length(); i++) {
                if (!isSameJson(left.opt(i), right.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A value for JSONObject.put that keeps the key: null becomes JSONObject.NULL.
     */
    public static Object toJsonValue(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * A copy whose "abx:"-prefixed keys are written in the given format; other keys stay.
     */
    public static JSONObject convertKeys(JSONObject source, KeyFormat format) throws JSONException {
        JSONObject converted = new JSONObject();
        for (String key : keyList(source)) {
            String newKey = key.startsWith(ABX_PREFIX) && format == KeyFormat.SUFFIX ? key.substring(ABX_PREFIX.length()) : key;
            converted.put(newKey, source.get(key));
        }
        return converted;
    }

    /**
     * Trimmed and lower-cased.
     */
    public static String normalizeKey(String key) {
        return key.trim().toLowerCase(Locale.US);
    }

    /**
     * A letter, then letters, digits or underscores, at most MAX_KEY_LENGTH in all.
     */
    public static boolean isValidKey(String key) {
        return !isEmpty(key) && key.length() <= AbxConstants.MAX_KEY_LENGTH && key.matches("[a-z][a-z0-9_]*");
    }

    /**
     * The keys as a list of their own, so the object may change while they are gone through.
     */
    public static List<String> keyList(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }
}
