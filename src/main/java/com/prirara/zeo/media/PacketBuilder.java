package com.prirara.zeo.media;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.zoolu.d.a.a;
import org.zoolu.d.a.b;
import org.zoolu.d.a.c;
import org.zoolu.e.o;

/**
 * This is used to form the packet into the required format before sending it to the server
 */

public final class PacketBuilder {

    /**
     * Prepare the packet to send the server
     * @param sessionKey Session key
     * @return the encoded packet
     */
    public static byte[] buildPacket(byte[] sessionKey) {

        Random rand;
        int[] token;

        b buffer = new b();

        b.a(1, buffer.a, 0);

        byte[] binary_time = c.a(
                BigInteger.valueOf(o.a(8001) + 1000));

        // Bytes 0 to 3 hold the value written above. The a.a bytes follow from offset 4.
        System.arraycopy(a.a, 0, buffer.a, 4,
                a.a.length);

        // Copies exactly 12 bytes, so a shorter binary_time throws IndexOutOfBoundsException.
        System.arraycopy(binary_time, 0, buffer.a,
                (4 + a.a.length),
                12);

        token = new int[5];

        rand = new SecureRandom();
        StringBuilder sb = new StringBuilder(token.length);

        // Picks five characters by uniform random position in the literal. A digit that occurs
        // more often in the literal is proportionally more likely.
        for (int i = 0; i < token.length; i++) {
            int digit = rand
                    .nextInt("7599466483973386934226859583984648543683"
                            .length());

            char digit_char = "7599466483973386934226859583984648543683"
                    .charAt(digit);

            sb.append(digit_char);
        }

        String session_id = sb.toString();

        buffer.a(6,
                session_id.getBytes());

        // The session key is passed unchanged.
        buffer.a(10,
                sessionKey);

        return buffer.a();

    }
}
