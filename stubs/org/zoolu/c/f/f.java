/*
 * Stand-in for the outside SIP library's message factory (shrunk name org.zoolu.c.f.f): builds
 * an out-of-dialog request with JAIN-SIP.
 */
package org.zoolu.c.f;

import java.util.Collections;

import javax.sip.address.Address;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;

import org.zoolu.c.a.a;
import org.zoolu.c.a.b;

public class f {

    /**
     * A request from the provider's listening point. A null contact means the from address; a null
     * body leaves the request empty.
     */
    public static e a(org.zoolu.c.g.f provider, String method, b requestUri, a to, a from, a contact,
            String viaAddress, String callId, String body) {
        try {
            HeaderFactory headers = provider.headerFactory;
            Address fromAddress = from.toAddress(provider.addressFactory);
            CallIdHeader callIdHeader = headers.createCallIdHeader(callId);
            Request request = provider.messageFactory.createRequest(requestUri.toUri(provider.addressFactory),
                    method, callIdHeader, headers.createCSeqHeader(1L, method),
                    headers.createFromHeader(fromAddress, org.zoolu.c.g.f.g()),
                    headers.createToHeader(to.toAddress(provider.addressFactory), null),
                    Collections.singletonList(headers.createViaHeader(viaAddress, provider.port, "udp", null)),
                    headers.createMaxForwardsHeader(70));
            request.addHeader(headers.createContactHeader(
                    contact == null ? fromAddress : contact.toAddress(provider.addressFactory)));
            e message = new e(request, headers);
            if (body != null) {
                message.a("text/plain", body);
            }
            return message;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
