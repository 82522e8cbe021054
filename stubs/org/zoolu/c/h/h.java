/*
 * Stand-in for the outside SIP library's client transaction (shrunk name org.zoolu.c.h.h): sends
 * a request in a JAIN-SIP client transaction. Its responses reach the provider's listener.
 */
package org.zoolu.c.h;

import javax.sip.SipListener;

import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

public class h {

    final f provider;
    final e message;

    public h(f provider, e message, SipListener listener) {
        this.provider = provider;
        this.message = message;
    }

    /** Sends the request. */
    public void a() {
        try {
            provider.provider.getNewClientTransaction(message.request).sendRequest();
        } catch (javax.sip.SipException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
