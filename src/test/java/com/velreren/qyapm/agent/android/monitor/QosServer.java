package com.velreren.qyapm.agent.android.monitor;

import com.sun.net.httpserver.HttpServer;
import com.velreren.qyapm.agent.android.AgentConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A QoS endpoint on 127.0.0.1 that keeps the bodies posted to /qos. */
public class QosServer implements AutoCloseable {
    /**
     * Copy-on-write because the handler adds from the server's thread while the test reads from
     * its own.
     */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public QosServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qos", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            bodies.add(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        AgentConfig.setQosHost("127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
