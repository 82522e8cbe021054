/*
 * Stand-in for the outside STUN library's byte helper (shrunk name org.zoolu.d.a.c).
 */
package org.zoolu.d.a;

import java.math.BigInteger;

public class c {

    /** The value as 12 bytes, big-endian. */
    public static byte[] a(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[12];
        int length = Math.min(bytes.length, 12);
        System.arraycopy(bytes, bytes.length - length, out, 12 - length, length);
        return out;
    }
}
