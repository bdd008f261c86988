/*
 * Aggregates request sizes per key, along with the first and latest timestamps seen; it carries
 * the CommonInfo snapshot taken when it is created.
 */
package com.velreren.qyapm.agent.android.model;

import java.util.HashMap;

public class FlowStats extends CommonInfo {
	private long firstTime = 0;
	private long lastTime = 0;
	private HashMap<String, FlowEntry> flowMap = new HashMap<String, FlowEntry>();
	
	public void record(long time, String host, long len) {
		// A time of 0 means unset, so the first call fixes firstTime, and later calls only raise
		// lastTime; e.g. record(100,"a",10) then record(90,"a",5) leave both times at 100, and "a"
		// has count 2 and total 15.
		if (firstTime == 0) {
			firstTime = time;
			lastTime = firstTime;
		} else {
			if (time > lastTime) {
				lastTime = time;
			}
		}
		if (!flowMap.containsKey(host)) {
			flowMap.put(host, new FlowEntry(len));
		} else {
			FlowEntry fe = flowMap.get(host);
			if (fe != null) {
				fe.add(len);
			}
		}
	}
	
	public class FlowEntry {
		private int count;
		private long total;
		public FlowEntry(long size) {
			count = 1;
			total = size;
		}
		public void add(long size) {
			count ++;
			total += size;
		}
	}
}
