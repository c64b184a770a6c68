package com.igaworks.v2.core.event.model;

import org.json.JSONObject;

/**
 * An event the SDK itself raises. ABX_COMMON events go to the common listeners, the others to the
 * in-app listeners.
 */
public class SystemEvent extends Event {
    public enum Category {
        ABX_COMMON,
        ABX_DEEPLINK
    }

    public final String name;
    public final JSONObject properties;
    public final long time;
    public final Category category;

    public SystemEvent(String name, JSONObject properties, long time, Category category) {
        this.name = name;
        this.properties = properties;
        this.time = time;
        this.category = category;
    }
}
