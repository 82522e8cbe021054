/*
 * Stand-in for the outside SIP library's name-address (shrunk name org.zoolu.c.a.a): a SIP URL
 * as used in From, To and Contact headers. Hands on to JAIN-SIP's address factory.
 */
package org.zoolu.c.a;

import javax.sip.address.Address;
import javax.sip.address.AddressFactory;

public class a {

    /** The URL. */
    public final b b;

    public a(b url) {
        this.b = url;
    }

    public Address toAddress(AddressFactory factory) throws java.text.ParseException {
        return factory.createAddress(b.toUri(factory));
    }
}
