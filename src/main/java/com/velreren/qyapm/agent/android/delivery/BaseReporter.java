/*
 * Shared send path for reporters: it logs and traces the payload, then posts it synchronously as
 * the form body "msg=<json>" to the URL passed as the first argument, and swallows any exception
 * so callers see no failure.
 */
package com.velreren.qyapm.agent.android.delivery;

import com.velreren.qyapm.agent.android.http.HttpRequester;
import com.velreren.qyapm.agent.android.logging.AgentLogger;
import com.velreren.qyapm.agent.android.trace.AgentTracer;

public class BaseReporter {

    protected static void send(String type, String jsonStr) {
        try {
            AgentLogger.log("[Deliver]: send reporter: " + type + " : " + jsonStr);
            AgentTracer.trace("Deliver.DoPostSync()");

            HttpRequester.getInstance().sendRequest(type, "POST",
                "msg=" + jsonStr,
                null);
        } catch (Exception e) {
        }
    }


}
