package com.igaworks.v2.core.processor.event;

import com.igaworks.v2.core.event.model.Event;

/**
 * An identifier that DeviceInfo has read, handed to the observers of EventDispatcher.
 */
public class IdentifierProcessor extends Event {
    public enum Type {
        ANDROID_ID,
        ABX_DEVICE_ID,
        FIRE_AID,
        GOOGLE_AID
    }

    public final Type type;
    public final String value;
    public final boolean limitAdTracking;

    public IdentifierProcessor(Type type, String value, boolean limitAdTracking) {
        this.type = type;
        this.value = value;
        this.limitAdTracking = limitAdTracking;
    }
}
