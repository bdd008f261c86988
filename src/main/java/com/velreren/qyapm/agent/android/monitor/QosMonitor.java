/*
 * Entry point for QoS reports: report turns its arguments into a QosRecord and hands it to
 * QosReporter. The record is sent on the calling thread, which blocks until the HTTP exchange ends
 * or fails.
 */
package com.velreren.qyapm.agent.android.monitor;

import com.velreren.qyapm.agent.android.delivery.QosReporter;
import com.velreren.qyapm.agent.android.model.QosRecord;

public class QosMonitor {
	private static QosMonitor instance;
	
	private QosMonitor() {
	}
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static QosMonitor getInstance() {
		if (instance == null) {
			instance = new QosMonitor();
		}
		return instance;
	}
	
	public void report(String pchVersion, String pname, String tlog, long tsize, long ttm, String tstat, int tcnt, String terror,
			long hsize, long maxmem) {
		QosRecord qosRecord = new QosRecord(pchVersion, pname, tlog, tsize, ttm, tstat, tcnt, terror, hsize, maxmem);
		QosReporter.reportQos(qosRecord);
	}
	
	/**
	 * The TYPE_ values do not follow name order: TYPE_SECOND is "2" and TYPE_THIRD is "1".
	 */
	public static String TYPE_FIRST = "0";
	public static String TYPE_SECOND = "2";
	public static String TYPE_THIRD = "1";

	/** tstat of a heap-dump report: "0" failure, "1" suspects found, "2" nothing found. */
	public static final String RESULT_ERROR = "0";
	public static final String RESULT_FOUND = "1";
	public static final String RESULT_EMPTY = "2";
}
