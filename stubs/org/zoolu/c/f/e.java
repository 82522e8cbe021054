/*
 * Stand-in for the outside SIP library's message (shrunk name org.zoolu.c.f.e): wraps a JAIN-SIP
 * request.
 */
package org.zoolu.c.f;

import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;

import org.zoolu.c.e.m;

public class e {

    public final Request request;
    final HeaderFactory headers;

    e(Request request, HeaderFactory headers) {
        this.request = request;
        this.headers = headers;
    }

    /** Sets the header, replacing one of the same name. */
    public void a(m header) {
        request.setHeader(make(header));
    }

    /** Adds the header at the top or the bottom of those of its name. */
    public void a(m header, boolean top) {
        try {
            if (top) {
                request.addFirst(make(header));
            } else {
                request.addLast(make(header));
            }
        } catch (javax.sip.SipException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sets the body with its content type, such as text/plain. */
    public void a(String type, String body) {
        String[] parts = type.split("/");
        try {
            request.setContent(body, headers.createContentTypeHeader(parts[0], parts[1]));
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private Header make(m header) {
        try {
            return headers.createHeader(header.name, header.value);
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
