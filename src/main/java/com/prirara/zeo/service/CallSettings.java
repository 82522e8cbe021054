package com.prirara.zeo.service;

import java.io.Serializable;

/**
 * Process-wide settings holder. getInstance creates it lazily with no locking.
 */
public final class CallSettings implements Serializable {
	private CallSettings() {
	}

	public String callId;
	public int volume;
	public boolean muted;
	public int callMode;
	public String token;
	public String label;
	public int port;
	public boolean enabled;
	public int codec;
	public int signalType;

	/**
	 * Package-private, so only this package writes the account fields.
	 */
	String accountUser;
	String accountHost;
	String accountPassword;
	String accountPhone;
	String accountRealm;
	public Boolean flag;

	static CallSettings instance = null;

	static public CallSettings getInstance() {
		if (instance == null) {
			instance = new CallSettings();
		}
		return instance;
	}
}
