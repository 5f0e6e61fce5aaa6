/*
 * Key material handed to CryptoHelper methods, exposed as raw bytes.
 */
package com.cyvonix.common.crypto;

public interface Key
{
    byte[] getBytes();
}
