/*
 * Sends one QoS report through QosMonitor to a local QosServer and checks the posted form body. It
 * should be msg= followed by a JSON array holding one record whose fields carry the report's
 * arguments.
 */
package com.velreren.qyapm.agent.android.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QosMonitorTest {

    @Test
    public void reportPostsOneQosRecord() throws Exception {
        try (QosServer server = new QosServer()) {
            QosMonitor.getInstance().report("main", "plugin", "log text", 12, 34, QosMonitor.RESULT_FOUND, 1, "", 56, 78);

            assertEquals(1, server.bodies.size());
            String body = server.bodies.get(0);
            assertTrue(body, body.startsWith("msg=[{"));
            // substring(4) drops the four characters of msg=. The rest is parsed without URL
            // decoding, so it is expected to be plain JSON.
            JSONArray records = new JSONArray(body.substring(4));
            JSONObject record = records.getJSONObject(0);
            assertEquals(1, records.length());
            assertEquals("qos_mem", record.getString("ct"));
            assertEquals("main", record.getString("pchv"));
            assertEquals("plugin", record.getString("pname"));
            assertEquals("log text", record.getString("tlog"));
            assertEquals(12, record.getLong("tsize"));
            assertEquals(34, record.getLong("ttm"));
            // tstat is compared as a string, so RESULT_FOUND is expected to be sent as "1".
            assertEquals("1", record.getString("tstat"));
        }
    }
}
