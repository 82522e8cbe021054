/*
 * Stand-in for the outside SIP library's header (shrunk name org.zoolu.c.e.m): a name and a value,
 * made into a JAIN-SIP header when it is added to a message.
 */
package org.zoolu.c.e;

public class m {

    public final String name;
    public final String value;

    public m(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
