/*
 * Runs one NIST JAIN-SIP stack on a free local UDP port and routes its events. Registrations and
 * calls send through send(), which tags each client transaction with its owner; processResponse
 * and processTimeout read that tag back and pass the event to the SipRegistration or SipCall,
 * while MESSAGE results with neither owner go to udpFetchCallback as 3000, 3001 or 3002.
 * authorize() builds the digest retry both owners send after a 401 or 407. The constructor stores
 * itself in the static agent, which SipRegistration and SipCall capture when they are created, so
 * it must run first.
 */
package com.prirara.zeo.sip;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.json.JSONObject;
import org.zoolu.c.a.a;
import org.zoolu.c.a.b;
import org.zoolu.c.g.f;

/**
 * The app's SIP user agent: one JAIN-SIP stack on a local UDP port. Answers reach the
 * registration or call that sent the request; the operator code's answer reaches the callback.
 */
public class SipAgent implements SipListener {

    /** The process's agent, used by registrations and calls. */
    static SipAgent agent;

    /**
     * Built from the started stack, provider, advertised address and port; send, authorize,
     * SipCall and SipRegistration reach the provider and factories through it.
     */
    public f sipProvider;

    public a localAddress;

    final SipCallBack callback;

    public SipAgent(SipCallBack callback) {
        this.callback = callback;
        try {
            Properties properties = new Properties();
            // A new name per instance, so the factory builds a fresh stack instead of returning
            // one already created under that name.
            properties.setProperty("javax.sip.STACK_NAME", "zeo-" + System.nanoTime());
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            SipStack stack = factory.createSipStack(properties);
            int port;
            // A throwaway socket is opened and closed only to learn a free UDP port, which the
            // listening point then binds.
            try (DatagramSocket socket = new DatagramSocket()) {
                port = socket.getLocalPort();
            }
            // Listens on every interface, while localIp() is the one address written into
            // requests.
            ListeningPoint point = stack.createListeningPoint("0.0.0.0", port, ListeningPoint.UDP);
            javax.sip.SipProvider provider = stack.createSipProvider(point);
            provider.addSipListener(this);
            stack.start();
            String address = localIp();
            sipProvider = new f(stack, provider, address, port);
            localAddress = new a(new b(null, address + ":" + port));
        } catch (Exception e) {
            // Any setup failure makes construction throw, and agent keeps its earlier value
            // because it is assigned only after this block succeeds.
            throw new IllegalStateException(e);
        }
        agent = this;
    }

    /** The first IPv4 address of a network interface that is up, loopback when there is none. */
    static String localIp() throws java.io.IOException {
        // Example: an interface that is up with an IPv6 and an IPv4 address yields the IPv4 one;
        // interfaces that are down or loopback are skipped.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (face.isUp() && !face.isLoopback() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    /** Sends the request in a new client transaction whose answers go to the owner. */
    ClientTransaction send(Request request, Object owner) throws javax.sip.SipException {
        ClientTransaction transaction = sipProvider.provider.getNewClientTransaction(request);
        // The owner is attached before sending, so a response that arrives at once is already
        // routed to it.
        transaction.setApplicationData(owner);
        transaction.sendRequest();
        return transaction;
    }

    /**
     * A copy of the challenged request with the next CSeq, a new branch and digest credentials
     * answering the 401 or 407.
     */
    Request authorize(Request sent, Response challenge, String user, String password) throws Exception {
        Request request = (Request) sent.clone();
        CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
        // The retry is a new transaction in the same Call-ID, so its CSeq must be higher: 1
        // becomes 2.
        cseq.setSeqNumber(cseq.getSeqNumber() + 1);
        ((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");
        boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        // ProxyAuthenticateHeader extends WWWAuthenticateHeader in JAIN-SIP, so one cast serves
        // both kinds of challenge.
        WWWAuthenticateHeader asked = (WWWAuthenticateHeader) challenge
                .getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        String uri = request.getRequestURI().toString();
        // Digest response without qop: MD5 of HA1:nonce:HA2, where HA1 is MD5 of
        // user:realm:password and HA2 is MD5 of method:uri.
        String response = md5(md5(user + ":" + asked.getRealm() + ":" + password) + ":" + asked.getNonce() + ":"
                + md5(request.getMethod() + ":" + uri));
        HeaderFactory headers = sipProvider.headerFactory;
        AuthorizationHeader answer = proxy ? headers.createProxyAuthorizationHeader("Digest")
                : headers.createAuthorizationHeader("Digest");
        answer.setUsername(user);
        answer.setRealm(asked.getRealm());
        answer.setNonce(asked.getNonce());
        answer.setURI(request.getRequestURI());
        answer.setResponse(response);
        answer.setAlgorithm("MD5");
        request.setHeader(answer);
        return request;
    }

    static String md5(String text) throws java.security.NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so -1
        // gives "ff" and 10 gives "0a", 32 characters in all.
        for (byte value : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        Object owner = transaction == null ? null : transaction.getApplicationData();
        Response response = event.getResponse();
        if (owner instanceof SipRegistration) {
            ((SipRegistration) owner).onResponse(transaction, response);
        } else if (owner instanceof SipCall) {
            ((SipCall) owner).onResponse(event);
        } else if (response.getStatusCode() >= 200
                && Request.MESSAGE.equals(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod())) {
            // Reached only for final responses to a MESSAGE with no registration or call as owner;
            // provisional ones are ignored.
            try {
                JSONObject settings = new JSONObject(new String(response.getRawContent()));
                if (response.getStatusCode() < 300) {
                    // A 2xx with a JSON body reports 3000 with its fields; optString gives an
                    // empty string for any missing key.
                    callback.udpFetchCallback(3000, settings.optString("outBound"), settings.optString("balance"),
                            settings.optString("sip"), settings.optString("header"), settings.optString("footer"),
                            settings.optString("dp"), settings.optString("omsSettings"), settings.optString("outdu"));
                    return;
                }
            } catch (Exception e) {
            }
            // A non-2xx answer, or a body that is not JSON, reports 3001 with no fields.
            callback.udpFetchCallback(3001, null, null, null, null, null, null, null, null);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction == null) {
            return;
        }
        Object owner = transaction.getApplicationData();
        if (owner instanceof SipRegistration) {
            ((SipRegistration) owner).onTimeout(transaction);
        } else if (owner instanceof SipCall) {
            ((SipCall) owner).end(Response.REQUEST_TIMEOUT, "Request Timeout");
        } else if (Request.MESSAGE.equals(transaction.getRequest().getMethod())) {
            callback.udpFetchCallback(3002, null, null, null, null, null, null, null, null);
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        // Only BYE is handled, and only while a SipCall exists to take it.
        if (Request.BYE.equals(event.getRequest().getMethod()) && SipCall.userAgent != null) {
            SipCall.userAgent.onBye(event);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
