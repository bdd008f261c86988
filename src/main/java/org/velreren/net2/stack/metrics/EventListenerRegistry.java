/*
 * Wraps each OkHttp call's listener, taken from the optional factory, in a CallEventTracker and
 * records it by call in a shared map. Other code can then look the tracker up through getTracker.
 */
package org.velreren.net2.stack.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Gives each call a CallEventTracker, kept until removeTracker, that forwards to the listener of
 * the set factory.
 */
public class EventListenerRegistry implements EventListener.Factory {
    /**
     * The map is static, so every registry instance shares it. An entry stays until removeTracker
     * is called for its call.
     */
    private static final Map<Call, CallEventTracker> trackers = new ConcurrentHashMap<>();
    private EventListener.Factory factory;

    public void setFactory(EventListener.Factory factory) {
        this.factory = factory;
    }

    @Override
    public EventListener create(Call call) {
        // With no factory set, the tracker gets null as the listener to forward to.
        CallEventTracker tracker = new CallEventTracker(factory != null ? factory.create(call) : null);
        trackers.put(call, tracker);
        return tracker;
    }

    public static CallEventTracker getTracker(Call call) {
        return trackers.get(call);
    }

    public static void removeTracker(Call call) {
        trackers.remove(call);
    }
}
