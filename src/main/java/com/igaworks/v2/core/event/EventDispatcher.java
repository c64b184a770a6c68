/*
 * Routes events to registered listeners by their type. Identifiers go to observers, ABX_COMMON
 * system events go to common listeners, and all other system events go to in-app listeners. Each
 * role has its own map keyed by name, so registering again under a name replaces the earlier
 * listener while keeping its place in call order. Registration and dispatch share the instance
 * lock, so listeners run one dispatch at a time on the calling thread.
 */
package com.igaworks.v2.core.event;

import com.igaworks.v2.core.event.model.Event;
import com.igaworks.v2.core.event.model.SystemEvent;
import com.igaworks.v2.core.processor.event.IdentifierProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listeners register under a name, one per name and role. dispatch hands identifiers to the
 * observers, ABX_COMMON system events to the common listeners and other system events to the
 * in-app listeners.
 */
public class EventDispatcher {
    public interface InAppEventListener {
        void onInAppEvent(SystemEvent event);
    }

    public interface InAppEventObserver {
        void onIdentifier(IdentifierProcessor identifier);
    }

    public interface CommonEventListener {
        void onCommonEvent(SystemEvent event);
    }

    private final Map<String, InAppEventListener> inAppListeners = new LinkedHashMap<String, InAppEventListener>();
    private final Map<String, InAppEventObserver> observers = new LinkedHashMap<String, InAppEventObserver>();
    private final Map<String, CommonEventListener> commonListeners = new LinkedHashMap<String, CommonEventListener>();

    public synchronized void register(String name, InAppEventListener listener) {
        inAppListeners.put(name, listener);
    }

    public synchronized void register(String name, InAppEventObserver observer) {
        observers.put(name, observer);
    }

    public synchronized void register(String name, CommonEventListener listener) {
        commonListeners.put(name, listener);
    }

    public synchronized void dispatch(Event event) {
        // The checks run in order: an IdentifierProcessor reaches only the observers, and an event
        // that is neither kind is dropped without notice.
        if (event instanceof IdentifierProcessor) {
            for (InAppEventObserver observer : observers.values()) {
                observer.onIdentifier((IdentifierProcessor) event);
            }
        } else if (event instanceof SystemEvent && ((SystemEvent) event).category == SystemEvent.Category.ABX_COMMON) {
            for (CommonEventListener listener : commonListeners.values()) {
                listener.onCommonEvent((SystemEvent) event);
            }
        } else if (event instanceof SystemEvent) {
            for (InAppEventListener listener : inAppListeners.values()) {
                listener.onInAppEvent((SystemEvent) event);
            }
        }
    }
}
