/*
 * One process-wide object holding call-tuning values and account details, filled in by the
 * service's register, sendOpcode and saveSettings.
 */
package com.prirara.zeo.service;

import java.io.Serializable;

public final class CallSettings implements Serializable {
	private CallSettings() {
	}

	public String callIdPrefix;
	public int ptimeTcp;
	public boolean vadEnabled;
	public int omsUdpSockInc;
	public String token;
	public String ptimeUdp;
	public int omsTcpNewPortCount;
	public boolean isStun;
	public int omsTcpSockInc;
	public int omsUdpSpCount;

	String accountUser;
	String accountHost;
	String accountPassword;
	String accountPhone;
	String accountRealm;
	public Boolean splitAudio;

	static CallSettings instance = null;

	/**
	 * Creates the shared object on first call; every later call returns that same object, whose
	 * fields start at Java defaults.
	 */
	static public CallSettings getInstance() {
		if (instance == null) {
			instance = new CallSettings();
		}
		return instance;
	}
}
