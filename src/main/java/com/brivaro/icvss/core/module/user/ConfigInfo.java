/*
 * Mutable holder for a configuration id and two server IP strings, reachable both as public fields
 * and through getters and setters.
 */
package com.brivaro.icvss.core.module.user;

public class ConfigInfo {
	
	public final static String ID_KEY = "id";
	public final static String SERVER_IP_KEY = "server_ip";
	public final static String SERVER_IP_OTHER_KEY = "server_ip_other";
	public final static String TOKEN_KEY = "token";
	
	public int id;
	public String serverIp;
	public String serverIpOther;
	/**
	 * Leaves id at 0 and both addresses null.
	 */
	public ConfigInfo() {}
	
	public ConfigInfo(int id, String server_ip, String server_ip_other) {
		this.id = id;
		this.serverIp = server_ip;
		this.serverIpOther = server_ip_other;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerIpOther() {
		return serverIpOther;
	}

	public void setServerIpOther(String server_ip_other) {
		this.serverIpOther = server_ip_other;
	}

	@Override
	public String toString() {
		// The label reads ICVSSConfigInfo, not ConfigInfo, which matters when searching logs.
		return "ICVSSConfigInfo [id=" + id
				+ ", server_ip=" + serverIp + ", server_ip_other="
				+ serverIpOther + "]";
	}
	
}
