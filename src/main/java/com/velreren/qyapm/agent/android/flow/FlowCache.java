/*
 * Process-wide holder for one FlowStats, created lazily on the first recordFlow call; the method
 * is synchronized so concurrent senders update the unsynchronized FlowStats one at a time.
 */
package com.velreren.qyapm.agent.android.flow;

import com.velreren.qyapm.agent.android.model.FlowStats;

public class FlowCache {
    private static FlowCache instance = new FlowCache();
    private FlowStats flowStats;

    private FlowCache() {
        flowStats = null;
    }
    
    public static FlowCache getInstance() {
        return instance;
    }
    
    public synchronized void recordFlow(long time, String host, long len) {
    	if (flowStats == null) {
    		flowStats = new FlowStats();
    	}
    	flowStats.record(time, host, len);
    }
}
