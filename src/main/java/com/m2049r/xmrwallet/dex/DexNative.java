/*
 * Loads the native library when the class is first used and exposes a password key derivation and
 * a signature check.
 */
package com.m2049r.xmrwallet.dex;

final class DexNative {
    static {
        System.loadLibrary("monerujo");
    }

    private DexNative() {
    }

    static native byte[] passwordKey(byte[] password, byte[] salt, int memoryKiB, int iterations);

    static native boolean verify(byte[] publicKey, byte[] message, byte[] signature);
}
