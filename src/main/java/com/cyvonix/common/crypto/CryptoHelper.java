/*
 * Holds the process-wide crypto implementation behind one abstract API: a platform installs its
 * subclass with setImplementation and callers reach it with getInstance. The abstract methods
 * cover keys, byte-array and stream encryption with or without padding, Base64, MD5 and encryption
 * for the server. The two-argument encrypt and decrypt forward to the three-argument versions with
 * padding switched on.
 */
package com.cyvonix.common.crypto;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CryptoHelper
{
    /**
     * getInstance returns null until setImplementation has run.
     */
    private static CryptoHelper instance;

    /**
     * The cached general key, made by getGeneralKey.
     */
    protected static Key key;

    protected static final byte[] AES_KEY = {
        72, -71, 50, 1, -91, 41, 119, -23, -103, 14, -15, 75, 0, 108, -106, 44
    };

    protected static final byte[] AES_IV = {
        94, 58, 3, 77, 12, -65, 67, 109, 103, -117, -59, -115, 28, 21, -59, 59
    };

    protected static final byte[] SERVER_N = {
        -66, -115, 108, -70, -69, -27, 125, 54, -123, -47, 112, 101, 125, 29, 94, -84,
        -98, 33, 102, 20, -16, 26, 9, 32, -49, -113, 112, -77, 89, -12, -83, 84,
        72, 21, -40, 71, 115, 124, -3, -35, 44, -42, 46, -118, -28, -24, -55, 25,
        -113, -79, -116, -65, -17, 15, 120, -88, 39, -64, -49, -72, 0, 127, -32, 123,
        -80, -47, 47, 1, -76, -102, -18, -112, -64, -88, 6, -81, -73, 39, -11, 18,
        -34, -77, 80, 74, -42, 56, -14, 103, -16, -36, 33, -6, 15, 41, -93, -64,
        -116, -23, -53, 90, 54, -35, 114, 59, 72, 100, -92, 40, -112, 33, -104, 18,
        -107, 106, -110, -100, -75, -18, -76, 123, 105, 91, 81, 60, 32, -89, -63, 65,
        83, 110, -2, -103, 86, -86, 51, 123, 118, 45, 88, 30, 48, -19, -24, 118,
        85, 13, -70, 89, -117, 42, -3, 83, 88, 52, 57, 117, -83, 80, -51, 0,
        -120, 54, -32, -107, -96, -42, -128, -119, -10, 71, -93, 35, -88, 40, 99, 28,
        31, 87, -119, 28, -5, -22, 46, 76, 108, -8, 46, 87, -9, -72, -57, 32,
        4, 50, -78, 28, -35, 28, -85, 82, 73, 11, -71, -22, -52, 57, -123, -122,
        103, 99, 121, -94, 76, -57, 37, 119, -62, 66, -87, -61, 21, 85, 107, -21,
        10, -55, -116, 53, 62, 66, -90, -112, -26, -32, 6, -119, -60, -74, 14, 58,
        -94, 29, -55, 5, -102, 8, -2, 46, 71, 94, -37, 70, -7, -42, 99, -105
    };

    protected static final byte[] SERVER_E = { 1, 0, 1 };

    /**
     * Checked exception declared by the byte-array encrypt and decrypt methods.
     */
    public static class BadKeyException extends Exception
    {
    }

    public static CryptoHelper getInstance()
    {
        return instance;
    }

    public static void setImplementation(CryptoHelper impl)
    {
        instance = impl;
    }

    public abstract Key getGeneralKey();

    public abstract byte[] base64Decode(String data);

    public abstract String base64Encode(byte[] data);

    public abstract byte[] decrypt(Key key, byte[] data, boolean padding) throws BadKeyException;

    public abstract InputStream decryptStream(Key key, InputStream input, boolean padding) throws Exception;

    public abstract byte[] encrypt(Key key, byte[] data, boolean padding) throws BadKeyException;

    public abstract byte[] encryptForServer(byte[] data) throws Exception;

    public abstract OutputStream encryptStream(Key key, OutputStream output, boolean padding) throws Exception;

    public abstract Key makeKey(byte[] data);

    public abstract String md5(byte[] data);

    /**
     * Forwards with padding true, so callers get the padded mode unless they ask otherwise.
     */
    public byte[] decrypt(Key key, byte[] data) throws BadKeyException
    {
        return decrypt(key, data, true);
    }

    /**
     * Same default as decrypt, so data sealed here opens with the two-argument decrypt.
     */
    public byte[] encrypt(Key key, byte[] data) throws BadKeyException
    {
        return encrypt(key, data, true);
    }
}
