/*
 * Stand-in for the outside SIP library's Subject header (shrunk name org.zoolu.c.e.ac).
 */
package org.zoolu.c.e;

public class ac extends m {

    public ac(String subject) {
        super("Subject", subject);
    }
}
