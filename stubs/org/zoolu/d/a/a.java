/*
 * Stand-in for the outside STUN library's constants (shrunk name org.zoolu.d.a.a).
 */
package org.zoolu.d.a;

public class a {

    /** STUN's magic cookie. */
    public static final byte[] a = {0x21, 0x12, (byte) 0xA4, 0x42};
}
