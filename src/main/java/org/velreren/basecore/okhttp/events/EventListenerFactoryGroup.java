package org.velreren.basecore.okhttp.events;

import d.e_2;
import d.p;

import java.util.ArrayList;

public class EventListenerFactoryGroup implements p.a_2 {

    private ArrayList<p.a_2> factories = new ArrayList<p.a_2>();

    public void addFactory(p.a_2 factory) {
        factories.add(factory);
    }


    @Override
    public p a(e_2 call) {
        final CompositeEventListener listener = new CompositeEventListener();
        if (!factories.isEmpty()) {
            for (p.a_2 factory : factories) {
                p realListener = factory.a(call);
                listener.addListener(realListener);
            }
        }
        return listener;
    }

}
