/*
 * Checks that the native AES decrypt undoes a Java AES/CTR encryption of one seeded random chunk,
 * with init called before the first decrypt.
 */
package com.cyvonix.android.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvonix.host.HostTestRunner;

@RunWith(HostTestRunner.class)
public class NativeCryptoHelperTest {

    /** A chunk that is not a whole number of AES blocks, as ContentServer's last read may be. */
    @Test
    public void nativeDecryptUndoesTheJavaEncryptionOfAChunk() throws Exception {
        // The fixed seed gives the same key, IV and chunk on every run, so a failure reproduces.
        Random random = new Random(7);
        // 128 * 1024 - 5 = 131,067 bytes, which is 8,191 whole 16-byte blocks plus an 11-byte
        // tail; CTR with NoPadding keeps the ciphertext at that length.
        byte[] key = new byte[16], iv = new byte[16], chunk = new byte[128 * 1024 - 5];
        random.nextBytes(key);
        random.nextBytes(iv);
        random.nextBytes(chunk);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        NativeCryptoHelper.init();
        assertArrayEquals(chunk, NativeCryptoHelper.decrypt(cipher.doFinal(chunk), key, iv));
    }
}
