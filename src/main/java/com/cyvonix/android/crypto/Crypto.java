/*
 * Wraps the JCA AES primitives: getCipher returns an initialised cipher in one of two modes,
 * makeKey supplies its key, and md5 gives a hex digest string.
 */
package com.cyvonix.android.crypto;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 ciphers and keys: CBC with PKCS5 padding, or CTR without padding, always with the given IV.
 */
public class Crypto
{
    private static final String AES = "AES";

    public static Cipher getCipher(SecretKey key, IvParameterSpec iv, int op, boolean padding) throws Exception
    {
        // With padding the cipher is CBC and input to decrypt must be whole blocks; without, CTR
        // handles any length byte for byte.
        Cipher cipher = Cipher.getInstance(padding ? "AES/CBC/PKCS5Padding" : "AES/CTR/NoPadding");
        cipher.init(op, key, iv);
        return cipher;
    }

    public static SecretKey makeKey(byte[] data) throws Exception
    {
        // A null argument yields a fresh random 128-bit key rather than an error.
        if (data == null)
        {
            KeyGenerator generator = KeyGenerator.getInstance(AES);
            generator.init(128);
            return generator.generateKey();
        }
        return new SecretKeySpec(data, AES);
    }

    public static String md5(byte[] data) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++)
        {
            // Each digest byte becomes two lowercase hex digits, high nibble first, so the result
            // is always 32 characters; e.g. byte 0x0a gives "0a".
            hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return hex.toString();
    }
}
