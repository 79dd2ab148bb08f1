/*
 * Loads the seed-lib native library once and exposes its seed string.
 */
package com.velnozo.dolphindict;

public class Seed {
    public native static String seed();

    static {
        System.loadLibrary("seed-lib");
    }
}
