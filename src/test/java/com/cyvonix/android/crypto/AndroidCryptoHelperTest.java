/*
 * Tests two uses of the app's keys. The first is EncryptedFile, which must read back the written
 * data both with and without padding. The second is replacement of a user key that no longer
 * matches the server. That test plants a server-side key whose reply the app's key cannot decrypt,
 * opens a song connection, and waits until the session holds a new key equal to the one the server
 * stores.
 */
package com.cyvonix.android.crypto;

import static org.junit.Assert.assertArrayEquals;

import com.cyvonix.android.local.AndroidWrappedFile;
import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.crypto.EncryptedFile;
import com.cyvonix.common.crypto.Key;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.net.HttpSongConnection;
import com.cyvonix.common.net.Session;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class AndroidCryptoHelperTest {
    private static final String EMAIL = "listener@example.com";

    /** As the event log and the audio store use it: the stream is left open and close() flushes the last block. */
    @Test
    public void anEncryptedFileReadsBackWhatWasWritten() throws Exception {
        Key key = CryptoHelper.getInstance().makeKey(null);
        // The length is odd, so the data ends partway through a block and the last block depends
        // on close(); the fixed seed gives the same bytes on every run.
        byte[] data = new byte[70001];
        new Random(3).nextBytes(data);
        for (boolean padding : new boolean[] {true, false}) {
            File file = File.createTempFile("encrypted", ".bin");
            EncryptedFile out = new EncryptedFile(key, padding, new AndroidWrappedFile(file.getPath()));
            out.getDataOutputStream().write(data);
            out.close();
            // A second EncryptedFile on the same path, with the same key and padding setting,
            // reads the data back.
            EncryptedFile in = new EncryptedFile(key, padding, new AndroidWrappedFile(file.getPath()));
            assertArrayEquals(data, in.getDataInputStream().readAllBytes());
            in.close();
            file.delete();
        }
    }

    /**
     * When the server holds another user key than the app's, the song URL reply fails to decrypt
     * (BadKeyException) and the app registers a new key.
     */
    @Test
    public void aUserKeyTheServerDropsIsReplacedByANewRegistration() throws Exception {
        AppHost.signIn(EMAIL, "listen-up");
        byte[] old = Session.getInstance().getUserKey().getBytes();
        // A key whose reply (unpaid: no URL) the app's key cannot unpad, so the failure is certain.
        byte[] plain = "t1001 mp3-high\nNone\nNone".getBytes(StandardCharsets.UTF_8);
        // Uses the app's own IV, so the planted key's ciphertext matches what the app would
        // receive.
        byte[] iv = ((AndroidCryptoHelper) CryptoHelper.getInstance()).getIVBytes();
        Random random = new Random(11);
        byte[] wrong = new byte[16];
        // Under the old key, a random key's ciphertext can still decrypt to bytes with valid PKCS5
        // padding. Keys are therefore drawn until decryption throws BadPaddingException, and any
        // other result moves on to the next key.
        while (true) {
            random.nextBytes(wrong);
            try {
                aes(Cipher.DECRYPT_MODE, old, iv, aes(Cipher.ENCRYPT_MODE, wrong, iv, plain));
            } catch (BadPaddingException e) {
                break;
            }
        }
        // The server now stores the wrong key for this device, so the app's key cannot decrypt its
        // encrypted reply.
        AppHost.server().account(EMAIL).deviceKeys.put(Session.deviceID, wrong);

        HttpSongConnection connection = new HttpSongConnection(new Song(1001), "mp3-high", true);
        // Requesting the stream triggers the failed decrypt; the stream itself is not used.
        connection.getInputStream(1);
        AppHost.waitFor("a new user key", () -> {
            // Counts as not done while the session is not logged in.
            Key key = Session.getInstance().isLoggedIn() ? Session.getInstance().getUserKey() : null;
            // Done only when the key differs from the old one and equals the key the server now
            // stores for this device.
            return key != null && !Arrays.equals(old, key.getBytes())
                    && Arrays.equals(key.getBytes(), AppHost.server().account(EMAIL).deviceKeys.get(Session.deviceID));
        });
        connection.close();
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
