/*
 * A keyed record that send completes with device and user fields and hands to Pingback as an
 * immediate, guaranteed pingback.
 */
package org.velreren.android.pingback.contract;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManagerInternal;
import org.velreren.android.pingback.context.PingbackContext;

/**
 * A stats record built field by field. send() adds the device and user fields from the
 * PingbackContext (fields already set win) and queues it as an immediate, guaranteed pingback.
 * Values are kept as given, null included.
 */
public abstract class PingbackModel {
    /**
     * LinkedHashMap keeps keys in the order they were first put, and a later put on the same key
     * replaces the value without moving it.
     */
    final Map<String, String> params = new LinkedHashMap<>();

    PingbackModel put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public PingbackModel extraParam(String key, String value) {
        return put(key, value);
    }

    /**
     * putIfAbsent tests containsKey, so a key the caller set, even to null, is never replaced. For
     * example, after extraParam("v", "9") the context's client version is not used. With no
     * context, only the caller's own fields go out.
     */
    public void send() {
        PingbackContext context = PingbackManagerInternal.getInstance().getPingbackContext();
        if (context != null) {
            putIfAbsent("p1", context.getP1());
            putIfAbsent("u", context.getQyIdV2());
            putIfAbsent("pu", context.getUid());
            putIfAbsent("v", context.getClientVersion());
            putIfAbsent("de", context.getSid());
            putIfAbsent("dfp", context.getDfp());
            putIfAbsent("lang", context.getLang());
            putIfAbsent("hu", context.getHu());
        }
        // Because every context key is present after the first call, calling send again adds no
        // new fields and sends the same map again.
        Pingback.instantPingback().initParameters(params).setGuaranteed(true).send();
    }

    private void putIfAbsent(String key, String value) {
        if (!params.containsKey(key)) {
            params.put(key, value);
        }
    }
}
