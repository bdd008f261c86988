/*
 * Lets several EventListener.Factory objects act as an OkHttpClient's single factory: for each
 * call, create asks every factory in the order added and wraps the results in a new
 * CompositeEventListener.
 */
package org.velreren.basecore.okhttp.events;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.EventListener;

public class EventListenerFactoryGroup implements EventListener.Factory {

    private ArrayList<EventListener.Factory> factories = new ArrayList<EventListener.Factory>();

    public void addFactory(EventListener.Factory factory) {
        factories.add(factory);
    }


    @Override
    public EventListener create(Call call) {
        final CompositeEventListener listener = new CompositeEventListener();
        if (!factories.isEmpty()) {
            for (EventListener.Factory factory : factories) {
                // A factory returning null contributes nothing; with no factories the listener
                // ignores all events.
                EventListener realListener = factory.create(call);
                listener.addListener(realListener);
            }
        }
        return listener;
    }

}
