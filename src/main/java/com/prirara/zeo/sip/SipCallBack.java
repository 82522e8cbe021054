/*
 * Receives call states, registration outcomes and MESSAGE fetch results from the SIP classes, each
 * as a numeric code with reason text.
 */
package com.prirara.zeo.sip;

/**
 * What the SIP classes report to SipService.
 */
public interface SipCallBack {

    void callStatusCallback(int callStatus, int sigstatus, String reason);

    void registrationCallback(int signalType, String reason);

    void udpFetchCallback(int signalType, String outBound, String balance, String sip, String header,
            String footer, String dp, String omsSettings, String outdu);
}
