package com.igaworks.v2.core;

import com.igaworks.v2.core.event.EventDispatcher;
import com.igaworks.v2.core.event.model.SystemEvent;
import com.igaworks.v2.core.internal.model.AbxEvent;
import com.igaworks.v2.core.processor.event.IdentifierProcessor;
import com.igaworks.v2.core.util.common.CommonUtils;

/**
 * Turns dispatched system events into stored events on the log thread, and keeps the identifiers
 * that DeviceInfo reads for the events built after them.
 */
public class InAppEventProcessor implements EventDispatcher.InAppEventListener, EventDispatcher.InAppEventObserver, EventDispatcher.CommonEventListener {

    public void onInAppEvent(SystemEvent event) {
        log(event);
    }

    public void onCommonEvent(SystemEvent event) {
        log(event);
    }

    /**
     * The Android id is the device id; each advertising id read replaces the last one.
     */
    public void onIdentifier(IdentifierProcessor identifier) {
        if (CommonUtils.isEmpty(identifier.value)) {
            return;
        }
        if (identifier.type == IdentifierProcessor.Type.ANDROID_ID) {
            AbxController.deviceId = identifier.value;
        } else {
            AbxController.getInstance().advertisingId = identifier.value;
        }
    }

    /**
     * A first open or deeplink open also becomes the last one of its kind.
     */
    private void log(SystemEvent systemEvent) {
        final AbxController controller = AbxController.getInstance();
        final AbxEvent event = new AbxEvent("abx", systemEvent.name, systemEvent.time, systemEvent.properties);
        controller.getLogThread().post(new Runnable() {
            public void run() {
                if ("first_open".equals(event.name)) {
                    controller.setFirstOpenId(event.id);
                    controller.getDatabase().putString("last_firstopen_id", event.id);
                } else if ("deeplink_open".equals(event.name)) {
                    controller.setDeeplinkId(event.id);
                    controller.getDatabase().putString("last_deeplink_id", event.id);
                }
                controller.logEvent(event, "abx");
            }
        });
    }
}
