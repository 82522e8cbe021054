/*
 * Stand-in for the outside library's random helper (shrunk name org.zoolu.e.o).
 */
package org.zoolu.e;

import java.util.Random;

public class o {

    private static final Random random = new Random();

    /** A random int from 0 to n - 1. */
    public static int a(int n) {
        return random.nextInt(n);
    }
}
