package com.igaworks.v2.core.internal.model;

import org.json.JSONObject;

import java.util.UUID;

/**
 * An event as it is stored and uploaded: a fresh id, its group and name, when it happened and its
 * properties.
 */
public class AbxEvent {
    public final String id = UUID.randomUUID().toString();
    public final String group;
    public final String name;
    public final long time;
    public final JSONObject properties;

    public AbxEvent(String group, String name, long time, JSONObject properties) {
        this.group = group;
        this.name = name;
        this.time = time;
        this.properties = properties;
    }
}
