/*
 * Builds a one-element JSON array for a QoS memory record and posts it through BaseReporter.send
 * to the /qos path on the configured QoS host. The device and config fields come from the record's
 * snapshot. A failure while building or sending ends silently in reportQos.
 */
package com.velreren.qyapm.agent.android.delivery;

import com.velreren.qyapm.agent.android.AgentConfig;
import com.velreren.qyapm.agent.android.model.QosRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosReporter extends BaseReporter
{
	public static void reportQos(QosRecord qosRecord)
	{
		try {
			// The URL is assembled from AgentConfig on every call, so a protocol or host change
			// takes effect on the next report.
			String url = AgentConfig.getProtocol() + "://" + AgentConfig.getQosHost() + "/qos";
			send(url, buildJson(qosRecord));
		} catch (Exception e) {
		}
	}

	private static String buildJson(QosRecord qosRecord) throws UnsupportedEncodingException, JSONException
	{
		JSONObject obj = new JSONObject();
        obj.put("u", qosRecord.getUserId());
        obj.put("pu", qosRecord.getPiduId());
        // rn and stime each read the clock separately, so they can differ by a millisecond.
        obj.put("rn", System.currentTimeMillis());
        obj.put("p1", qosRecord.getPlatformId());
        obj.put("v", qosRecord.getSdkVersion());
        obj.put("stime", System.currentTimeMillis());
        obj.put("ct", "qos_mem");
        obj.put("t", "11");
        obj.put("mkey", qosRecord.getMachineKey());
        obj.put("pchv", qosRecord.getPchVersion());
        // URLEncoder.encode throws NullPointerException on a null value, which aborts the build,
        // and reportQos then skips the report; a null in any other String field is instead left
        // out of the object by JSONObject.put.
        obj.put("osv", URLEncoder.encode(qosRecord.getOsVersion(), "UTF-8"));
        obj.put("brand", URLEncoder.encode(qosRecord.getBrand(), "UTF-8"));
        obj.put("ua_model", URLEncoder.encode(qosRecord.getUaModel(), "UTF-8"));
        obj.put("net_work", qosRecord.getNetworkType());
        obj.put("pname", qosRecord.getPname());
        obj.put("tlog", qosRecord.getTlog());
        obj.put("ttm", qosRecord.getTtm());
        obj.put("tstat", qosRecord.getTstat());
        obj.put("tcnt", qosRecord.getTcnt());
        obj.put("terror", qosRecord.getTerror());
        obj.put("hsize", qosRecord.getHsize());
        obj.put("maxmem", qosRecord.getMaxmem());
        obj.put("tsize", qosRecord.getTsize());
        
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(obj);

		return jsonArray.toString();
	}
}
