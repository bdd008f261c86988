/*
 * Adds the OS build, CPU ABI and board values from AgentConfig, read after the superclass has
 * captured its own fields.
 */
package com.velreren.qyapm.agent.android.model;

import com.velreren.qyapm.agent.android.AgentConfig;

public class ExtendedInfo extends CommonInfo {
	private String osBuild;
	private String cpuAbi;
	private String deviceBoard;
	
	public ExtendedInfo() {
		super();
		osBuild = AgentConfig.getOsBuild();
		cpuAbi = AgentConfig.getCpuAbi();
		deviceBoard = AgentConfig.getDeviceBoard();
	}
}
