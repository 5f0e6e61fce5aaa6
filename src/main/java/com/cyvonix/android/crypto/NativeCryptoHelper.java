/*
 * Declares native routines for crypto setup and for decryption with an explicit key and IV.
 */
package com.cyvonix.android.crypto;

public class NativeCryptoHelper {
    static {
        // Runs once, when the class is first initialised, so the library is loaded before any
        // native method is called.
        System.loadLibrary("rdio");
    }

    public static native void init();
    public static native byte [] decrypt(byte [] data, byte [] key, byte [] iv);
}
