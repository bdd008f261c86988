/*
 * Snapshot of identity and device values read from AgentConfig once, in the constructor; later
 * config changes do not reach an existing instance. Subclasses build on it to form report
 * payloads, and only pchVersion can be replaced after construction.
 */
package com.velreren.qyapm.agent.android.model;

import com.velreren.qyapm.agent.android.AgentConfig;

public class CommonInfo {
	private String platformId;
	private String userId;
	private String piduId;
	private String machineKey;
	private String sdkVersion;
	private String pchVersion;
	
	private String osVersion;
	private String brand;
	private String uaModel;
	private String networkType;
	
	/**
	 * Every field is read here, so AgentConfig must be populated before any record is created; a
	 * value that is not yet set is captured as whatever AgentConfig returns at that moment.
	 */
	public CommonInfo() {
		platformId = AgentConfig.getPlatformId();
		userId = AgentConfig.getUserId();
		piduId = AgentConfig.getPiduId();
		machineKey = AgentConfig.getMachineKey();
		sdkVersion = AgentConfig.getSdkVersion();
		pchVersion = AgentConfig.getPchVersion();
		
		osVersion = AgentConfig.getOsVersion();
		brand = AgentConfig.getBrand();
		uaModel = AgentConfig.getUaModel();
		networkType = AgentConfig.getNetworkType();
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPchVersion(String pchVersion) {
		this.pchVersion = pchVersion;
	}

	public String getUserId() {
		return userId;
	}

	public String getPiduId() {
		return piduId;
	}

	public String getMachineKey() {
		return machineKey;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getPchVersion() {
		return pchVersion;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getBrand() {
		return brand;
	}

	public String getUaModel() {
		return uaModel;
	}

	public String getNetworkType() {
		return networkType;
	}
}
