/*
 * Process-wide holder that forwards requests to whichever engine was set and adds no logic of its
 * own. The setters only store values. init therefore runs the config only if one was set before
 * it, and perform or performAsync need setAdapter to have been called first.
 */
package com.velreren.net.core;

import android.content.Context;

import com.velreren.net.api.HttpEngine;
import com.velreren.net.api.Request;
import com.velreren.net.api.RequestSpec;
import com.velreren.net.api.Response;

/**
 * Entry point of the api: holds the engine that runs requests and the set-up that init runs,
 * e.g. getInstance().setAdapter(new NetworkAdapter()).setConfig(factory.create()).init(context).
 */
public class HttpManager {
    private static final HttpManager instance = new HttpManager();

    private HttpEngine engine;
    private RequestSpec config;

    public static HttpManager getInstance() {
        return instance;
    }

    public HttpManager setAdapter(HttpEngine engine) {
        this.engine = engine;
        return this;
    }

    public HttpManager setConfig(RequestSpec config) {
        this.config = config;
        return this;
    }

    public void init(Context context) {
        if (config != null) {
            config.run(context);
        }
    }

    public <T> Response<T> perform(Request<T> request) {
        // With no engine set, this throws NullPointerException.
        return engine.perform(request);
    }

    public <T> void performAsync(Request<T> request) {
        engine.performAsync(request);
    }
}
