/*
 * QoS memory report: the extended device snapshot plus caller-supplied plugin, timing, outcome and
 * memory values, which QosReporter reads back when it builds the JSON.
 */
package com.velreren.qyapm.agent.android.model;

public class QosRecord extends ExtendedInfo
{
	private String pname;
	private String tlog;
	private long ttm;
	private String tstat;
	private int tcnt;
	private String terror;
	private long hsize;
	private long maxmem;
	private long tsize;
	
	/**
	 * tsize comes before ttm in the parameter list, unlike the field order, so callers must pass
	 * the values in this order.
	 */
	public QosRecord(String pchVersion, String pname, String tlog, long tsize, long ttm, String tstat, int tcnt, String terror,
			long hsize, long maxmem) {
		super();
		this.pname = pname;  //插件名字
		this.tlog = tlog;  //自定义log
		this.tsize = tsize;
		this.ttm   = ttm;
		this.tstat = tstat; //接口调用是否成功--0代表失败，1代表成功
		this.tcnt  = tcnt; //插件调用次数
		this.terror  = terror; //本次接口调用的异常信息
		this.hsize  = hsize; //手机总内存
		this.maxmem  = maxmem; //java当前进程最大内存
		
		// This runs after super() has read pchVersion from AgentConfig, so the caller's value
		// replaces it.
		this.setPchVersion(pchVersion);
	}
	public String getPname() {
		return pname;
	}
	public String getTlog() {
		return tlog;
	}
	public long getTtm() {
		return ttm;
	}
	public String getTstat() {
		return tstat;
	}
	public int getTcnt() {
		return tcnt;
	}
	public String getTerror() {
		return terror;
	}
	public long getHsize() {
		return hsize;
	}
	public long getMaxmem() {
		return maxmem;
	}
	public long getTsize() {
		return tsize;
	}
}
