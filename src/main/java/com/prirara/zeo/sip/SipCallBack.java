package com.prirara.zeo.sip;

/**
 * What the SIP classes report to SipService.
 */
public interface SipCallBack {

    void callStatusCallback(int callStatus, int sigstatus, String reason);

    void registrationCallback(int signalType, String reason);

    void udpFethCallback(int signalType, String outBond, String outBalnce, String outAdd, String header,
            String fotter, String outDp, String outsettings, String outdu);
}
