/*
 * Stand-in for the outside STUN library's message (shrunk name org.zoolu.d.a.b): a 20-byte header
 * followed by type-length-value attributes, each padded to four bytes.
 */
package org.zoolu.d.a;

import java.io.ByteArrayOutputStream;

public class b {

    /** The header: type, length, magic cookie and transaction id. */
    public final byte[] a = new byte[20];

    private final ByteArrayOutputStream attributes = new ByteArrayOutputStream();

    /** Writes a 16-bit value big-endian at the offset. */
    public static void a(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** Appends an attribute. */
    public void a(int type, byte[] value) {
        byte[] head = new byte[4];
        a(type, head, 0);
        a(value.length, head, 2);
        attributes.write(head, 0, 4);
        attributes.write(value, 0, value.length);
        attributes.write(new byte[(4 - value.length % 4) % 4], 0, (4 - value.length % 4) % 4);
    }

    /** The message bytes, with the header's length set. */
    public byte[] a() {
        a(attributes.size(), a, 2);
        byte[] message = new byte[20 + attributes.size()];
        System.arraycopy(a, 0, message, 0, 20);
        System.arraycopy(attributes.toByteArray(), 0, message, 20, attributes.size());
        return message;
    }
}
