/*
 * Stand-in for the outside SIP library's SIP URL (shrunk name org.zoolu.c.a.b): sip:user@host,
 * where host may carry a port. Hands on to JAIN-SIP's address factory.
 */
package org.zoolu.c.a;

import javax.sip.address.AddressFactory;
import javax.sip.address.URI;

public class b {

    public final String user;
    public final String host;

    public b(String user, String host) {
        this.user = user;
        this.host = host;
    }

    public URI toUri(AddressFactory factory) throws java.text.ParseException {
        return factory.createURI(toString());
    }

    @Override
    public String toString() {
        return "sip:" + (user == null ? "" : user + "@") + host;
    }
}
