package org.velreren.basecore.okhttp.events;

import d.ab;
import d.e_2;
import d.p;
import d.q;
import d.x;
import d.z;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class CompositeEventListener extends p {

    private List<p> listeners = new ArrayList<p>();

    public void addListener(p listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void a(e_2 call) {
        for (p listener : listeners) {
            listener.a(call);
        }
    }

    @Override
    public void b(e_2 call) {
        for (p listener : listeners) {
            listener.b(call);
        }
    }

    @Override
    public void a(e_2 call, String domainName, List<InetAddress> inetAddressList) {
        for (p listener : listeners) {
            listener.a(call, domainName, inetAddressList);
        }
    }

    @Override
    public void a(e_2 call, String domainName) {
        for (p listener : listeners) {
            listener.a(call, domainName);
        }
    }

    @Override
    public void c(e_2 call) {
        for (p listener : listeners) {
            listener.c(call);
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        for (p listener : listeners) {
            listener.a(call, inetSocketAddress, proxy);
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, x protocol, IOException ioe) {
        for (p listener : listeners) {
            listener.a(call, inetSocketAddress, proxy, protocol, ioe);
        }
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, x protocol) {
        for (p listener : listeners) {
            listener.a(call, inetSocketAddress, proxy, protocol);
        }
    }

    @Override
    public void d(e_2 call) {
        for (p listener : listeners) {
            listener.d(call);
        }
    }

    @Override
    public void b(e_2 call, long byteCount) {
        for (p listener : listeners) {
            listener.b(call, byteCount);
        }
    }

    @Override
    public void e(e_2 call) {
        for (p listener : listeners) {
            listener.e(call);
        }
    }

    @Override
    public void f(e_2 call) {
        for (p listener : listeners) {
            listener.f(call);
        }
    }

    @Override
    public void a(e_2 call, z request) {
        for (p listener : listeners) {
            listener.a(call, request);
        }
    }

    @Override
    public void a(e_2 call, long byteCount) {
        for (p listener : listeners) {
            listener.a(call, byteCount);
        }
    }

    @Override
    public void g(e_2 call) {
        for (p listener : listeners) {
            listener.g(call);
        }
    }

    @Override
    public void a(e_2 call, ab response) {
        for (p listener : listeners) {
            listener.a(call, response);
        }
    }

    @Override
    public void a(e_2 call, IOException ioe) {
        for (p listener : listeners) {
            listener.a(call, ioe);
        }
    }

    @Override
    public void a(e_2 call, q handshake) {
        for (p listener : listeners) {
            listener.a(call, handshake);
        }
    }


}
