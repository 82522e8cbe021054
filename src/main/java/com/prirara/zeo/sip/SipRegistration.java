/*
 * Sends every REGISTER for user@host with one Call-ID and a rising CSeq, routed via the realm,
 * with Expires 3600 to register or 0 to remove the binding. SipAgent routes each answer to
 * onResponse. The first 401 or 407 to a request without credentials is stored and answered with a
 * digest retry, and later sends carry credentials for it from the start. Final outcomes map to
 * 3010, 3011, 3020 or 3021, or pass a 520–522 code through; they are reported only for
 * registrations and only while not closed.
 */
package com.prirara.zeo.sip;

import javax.sip.ClientTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.a.a;
import org.zoolu.c.a.b;
import org.zoolu.c.e.m;
import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

/**
 * Registers user@host with the registrar reached through the outbound host (realm), answering one
 * digest challenge, and reports the outcome through registrationCallback.
 */
public class SipRegistration {

    final SipAgent agent = SipAgent.agent;
    final String user;
    final String host;
    final String realm;
    final String password;
    final SipCallBack callback;
    final String callId = f.e();
    /**
     * Last CSeq used; send() and onResponse keep it in step with the CSeq on the wire.
     */
    long sequence = 0;
    /** The registrar's last challenge: later REGISTERs carry credentials for it. */
    Response challenge;
    boolean closed = false;

    public SipRegistration(String user, String host, String realm, String password, String phone,
            SipCallBack callback, String extraData) {
        this.user = user;
        this.host = host;
        this.realm = realm;
        this.password = password;
        this.callback = callback;
    }

    public void register() {
        send(3600);
    }

    /** Removes the binding (Expires 0); its answer is not reported. */
    public void unregister() {
        send(0);
    }

    /** Answers that arrive after close are still handled, so a pending unregister completes, but not reported. */
    public void close() {
        closed = true;
    }

    void send(int expires) {
        a address = new a(new b(user, host));
        e message = org.zoolu.c.f.f.a(agent.sipProvider, Request.REGISTER, new b(null, host), address, address,
                new a(new b(user, agent.localAddress.b.host)), agent.sipProvider.f(), callId, null);
        message.a(new m(ExpiresHeader.NAME, String.valueOf(expires)));
        message.a(new m("Route", "<sip:" + realm + ";lr>"));
        try {
            Request request = message.request;
            ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(++sequence);
            // Example: sequence 4 gives CSeq 5; with a stored challenge, authorize raises it to 6
            // and sequence follows to 6.
            if (challenge != null) {
                request = agent.authorize(request, challenge, user, password);
                sequence++;
            }
            agent.send(request, this);
        } catch (Exception ex) {
            report(expires, 3021, "Unknown Error");
        }
    }

    void onResponse(ClientTransaction transaction, Response response) {
        int code = response.getStatusCode();
        Request sent = transaction.getRequest();
        // The sent request's Expires tells a registration from an unregister for report().
        int expires = ((ExpiresHeader) sent.getHeader(ExpiresHeader.NAME)).getExpires();
        boolean challenge = code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED;
        if (code < 200) {
            return;
        } else if (challenge && sent.getHeader("Authorization") == null && sent.getHeader("Proxy-Authorization") == null) {
            try {
                this.challenge = response;
                Request request = agent.authorize(sent, response, user, password);
                // Takes the retry's CSeq so the next send() numbers above it.
                sequence = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
                agent.send(request, this);
            } catch (Exception ex) {
                report(expires, 3021, "Unknown Error");
            }
        } else if (code < 300) {
            report(expires, 3010, "Connected");
        } else if (code == Response.FORBIDDEN || challenge) {
            report(expires, 3011, "Forbidden");
        } else if (code >= 520 && code <= 522) {
            // Example: 521 is reported as 521 with its reason, 503 or 600 falls to 3020, and 404
            // or any 3xx to 3021.
            report(expires, code, response.getReasonPhrase());
        } else if (code >= 500) {
            report(expires, 3020, "Server Error");
        } else {
            report(expires, 3021, "Unknown Error");
        }
    }

    void onTimeout(ClientTransaction transaction) {
        report(((ExpiresHeader) transaction.getRequest().getHeader(ExpiresHeader.NAME)).getExpires(), 3012, "Timeout");
    }

    private void report(int expires, int code, String reason) {
        // Unregisters (expires 0) and closed registrations stay silent.
        if (expires > 0 && !closed) {
            callback.registrationCallback(code, reason);
        }
    }
}
