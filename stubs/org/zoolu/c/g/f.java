/*
 * Stand-in for the outside SIP library's SIP provider (shrunk name org.zoolu.c.g.f): holds the
 * JAIN-SIP stack, its provider and factories.
 */
package org.zoolu.c.g;

import java.util.UUID;

import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

public class f {

    public final SipStack stack;
    public final SipProvider provider;
    public final String address;
    public final int port;
    public final AddressFactory addressFactory;
    public final HeaderFactory headerFactory;
    public final MessageFactory messageFactory;

    public f(SipStack stack, SipProvider provider, String address, int port) throws javax.sip.PeerUnavailableException {
        this.stack = stack;
        this.provider = provider;
        this.address = address;
        this.port = port;
        SipFactory factory = SipFactory.getInstance();
        addressFactory = factory.createAddressFactory();
        headerFactory = factory.createHeaderFactory();
        messageFactory = factory.createMessageFactory();
    }

    /** The address this provider is reached at. */
    public String f() {
        return address;
    }

    /** Halts the stack. */
    public void a() {
        stack.stop();
    }

    /** A new tag. */
    public static String g() {
        return Long.toHexString(Double.doubleToLongBits(Math.random()));
    }

    /** A new Call-ID. */
    public static String e() {
        return UUID.randomUUID().toString();
    }
}
