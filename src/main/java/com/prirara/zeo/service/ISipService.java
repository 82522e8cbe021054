/*
 * Declares what the UI asks of the SIP service, from registration and calls to audio routing and
 * settings, plus a stub base class for the service to extend. The stub attaches itself under
 * DESCRIPTOR, so asInterface hands a screen in the same process that very object, and each call is
 * then a plain Java call with no parceling.
 */
package com.prirara.zeo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What SipService's binder offers to the screens.
 */
public interface ISipService extends IInterface {

    void toggleSpeaker(boolean speaker) throws RemoteException;

    void checkCallStatus() throws RemoteException;

    void makeCall(String number) throws RemoteException;

    void hangUp() throws RemoteException;

    void startSipAgent() throws RemoteException;

    void register(String username, String domain, String token, String phone, String accountPassword, String realm,
            String extradata) throws RemoteException;

    void toggleBluetooth() throws RemoteException;

    void sendOpcode(String host, String opcode) throws RemoteException;

    boolean isCallActive() throws RemoteException;

    int getCallStatus() throws RemoteException;

    void shutdown() throws RemoteException;

    void unregister() throws RemoteException;

    void saveSettings(String callIdPrefix, String ptimeUdp, int ptimeTcp, int omsTcpSockInc, int omsTcpNewPortCount,
            boolean splitAudio, boolean isStun, boolean vadEnabled, int omsUdpSockInc, int omsUdpSpCount) throws RemoteException;

    void setAudioFlag(boolean flag) throws RemoteException;

    void stopService() throws RemoteException;

    /**
     * In-process binder: the service and its screens share one process, so asInterface hands back
     * the service's own object.
     */
    abstract class SipServiceStub extends Binder implements ISipService {

        static final String DESCRIPTOR = "com.prirara.zeo.service.ISipService";

        public SipServiceStub() {
            // Lets queryLocalInterface find this object under DESCRIPTOR.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISipService asInterface(IBinder binder) {
            // A null binder, or one with no local interface under DESCRIPTOR, gives null.
            return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
