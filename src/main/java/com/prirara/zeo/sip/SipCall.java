/*
 * Places one outgoing call and reports each state through callStatusCallback. call() sends an
 * INVITE with an SDP offer routed via the realm; onResponse, fed by SipAgent, reports provisional
 * codes, answers the first 401 or 407 with a digest retry, and on 2xx sends the ACK, then builds
 * and starts a CallManager from the SDP answer. hangUp() sends CANCEL before the answer and BYE
 * after it, and onBye handles the far end's BYE. end() stops media every time it runs but reports
 * the ended state 3026 once.
 */
package com.prirara.zeo.sip;

import android.content.Context;

import com.prirara.zeo.media.call.CallManager;
import com.prirara.zeo.media.codec.Codec;
import com.prirara.zeo.media.codec.CodecConfig;

import java.net.DatagramSocket;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.a.a;
import org.zoolu.c.a.b;
import org.zoolu.c.e.m;
import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

/**
 * One outgoing call: INVITE with an SDP offer through the outbound host (realm), one digest
 * challenge answered, media from the SDP answer, CANCEL or BYE to end it. Every state goes to
 * callStatusCallback.
 */
public class SipCall {

    /** The current call. */
    public static SipCall userAgent;

    public CallManager session;

    /**
     * Captured when the call is built, so a SipAgent must exist first.
     */
    final SipAgent agent = SipAgent.agent;
    final String user;
    final String host;
    final String realm;
    final String password;
    final SipCallBack callback;
    final Context context;
    /**
     * The INVITE transaction that a CANCEL targets; it is replaced by the authenticated retry.
     */
    ClientTransaction invite;
    Dialog dialog;
    int localPort;
    /**
     * True from call() until CANCEL or end(); a 2xx arriving after it turns false is ACKed and
     * then closed with BYE.
     */
    boolean active = false;
    boolean answered = false;
    boolean ended = false;

    public SipCall(String user, String host, String realm, String password, String phone, SipCallBack callback,
            Context context) {
        this.user = user;
        this.host = host;
        this.realm = realm;
        this.password = password;
        this.callback = callback;
        this.context = context;
        // A new call replaces the one that SipAgent hands an incoming BYE to.
        userAgent = this;
    }

    public synchronized void call(String number) {
        active = true;
        try {
            try (DatagramSocket socket = new DatagramSocket()) {
                localPort = socket.getLocalPort();
            }
            String ip = agent.sipProvider.f();
            e message = org.zoolu.c.f.f.a(agent.sipProvider, Request.INVITE, new b(number, host),
                    new a(new b(number, host)), new a(new b(user, host)), new a(new b(user, agent.localAddress.b.host)),
                    ip, f.e(), null);
            // Loose route through the realm host, while the request URI stays number@host.
            message.a(new m("Route", "<sip:" + realm + ";lr>"));
            // Offers payload types 0 and 8, the two codecs media() can pick from the answer.
            message.a("application/sdp", "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                    + "m=audio " + localPort + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n");
            invite = agent.send(message.request, this);
        } catch (Exception ex) {
            end(0, "Call Failed");
        }
    }

    synchronized void onResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Responses to this call's BYE, which also names this call as owner, stop here.
        if (!Request.INVITE.equals(cseq.getMethod())) {
            return;
        }
        try {
            if (code < 200) {
                // Provisional codes serve as both status and signal code: 180 Ringing gives (180,
                // 180, "Ringing").
                callback.callStatusCallback(code, code, response.getReasonPhrase());
            } else if (code < 300) {
                dialog = event.getDialog();
                // The ACK for a 2xx goes out on the dialog, and it is sent even when the call is
                // torn down right after.
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                if (!active) {
                    bye();
                    end(Response.REQUEST_TERMINATED, "Request Terminated");
                    return;
                }
                answered = true;
                session = media(new String(response.getRawContent()));
                session.start();
                callback.callStatusCallback(3015, code, "Connected");
            } else if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && event.getClientTransaction().getRequest().getHeader(code == Response.UNAUTHORIZED
                            ? "Authorization" : "Proxy-Authorization") == null) {
                // Only a request without credentials is retried, so a second 401 or 407 after the
                // retry reaches end() with its code.
                invite = agent.send(agent.authorize(event.getClientTransaction().getRequest(), response, user, password), this);
            } else {
                // Other final codes end the call with that code, including the 487 that answers an
                // INVITE after CANCEL.
                end(code, response.getReasonPhrase());
            }
        } catch (Exception ex) {
            end(code, "Call Failed");
        }
    }

    /** The media session for the SDP answer: its address, audio port and first known codec. */
    CallManager media(String sdp) {
        String address = null;
        int port = 0;
        Codec codec = Codec.PCMU;
        // Example: "m=audio 4000 RTP/AVP 8 0 101" gives port 4000, and the backward scan skips
        // 101, sets PCMU for 0, then PCMA for 8, so the first known format wins. With no c= line
        // the address stays null, and a bad number throws into onResponse's catch.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=")) {
                address = line.substring(line.lastIndexOf(' ') + 1).trim();
            } else if (line.startsWith("m=audio")) {
                String[] parts = line.trim().split(" ");
                port = Integer.parseInt(parts[1]);
                for (int i = parts.length - 1; i >= 3; i--) {
                    if (Codec.fromNumber(Integer.parseInt(parts[i])) != null) {
                        codec = Codec.fromNumber(Integer.parseInt(parts[i]));
                    }
                }
            }
        }
        return new CallManager(context, address, port, localPort, new CodecConfig.Settings(codec));
    }

    /** CANCEL before the answer, BYE after it. */
    public synchronized void hangUp() {
        if (!active) {
            return;
        }
        try {
            if (answered) {
                bye();
                end(Response.OK, "Call Closed");
            } else {
                // The call is not ended here; it ends when the INVITE's final response, normally
                // 487, reaches onResponse.
                active = false;
                agent.sipProvider.provider.getNewClientTransaction(invite.createCancel()).sendRequest();
            }
        } catch (Exception ex) {
            end(0, "Call Closed");
        }
    }

    private void bye() throws javax.sip.SipException {
        ClientTransaction transaction = agent.sipProvider.provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
        // The owner is set so the BYE's response and timeout route back to this call.
        transaction.setApplicationData(this);
        dialog.sendRequest(transaction);
    }

    /** Ends the call. */
    public void terminate() {
        hangUp();
    }

    /** The far end hung up. */
    synchronized void onBye(RequestEvent event) {
        try {
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) {
                transaction = agent.sipProvider.provider.getNewServerTransaction(event.getRequest());
            }
            transaction.sendResponse(agent.sipProvider.messageFactory.createResponse(Response.OK, event.getRequest()));
        } catch (Exception ex) {
        }
        // The call ends even if the 200 could not be sent.
        end(Response.OK, "bye");
    }

    synchronized void end(int code, String reason) {
        if (session != null) {
            session.stop();
            session = null;
        }
        if (!ended) {
            ended = true;
            active = false;
            callback.callStatusCallback(3026, code, reason);
        }
    }

    public boolean isActive() {
        return active;
    }
}
