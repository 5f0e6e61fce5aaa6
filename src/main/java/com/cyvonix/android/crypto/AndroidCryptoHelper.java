/*
 * Supplies the platform implementation of CryptoHelper: symmetric encryption and decryption of
 * byte arrays and streams, RSA encryption to the server's public key, Base64 and MD5. init
 * registers an instance as the active implementation and starts the native helper. All symmetric
 * operations go through getCipher, which pairs the key wrapped in AndroidKey with the cached IV
 * and asks Crypto for a cipher. runCipher applies that cipher in one pass, while the stream
 * methods wrap it around a stream. Many failures are logged and turned into a null return rather
 * than thrown.
 */
package com.cyvonix.android.crypto;

import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.crypto.Key;
import com.cyvonix.common.utils.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AndroidCryptoHelper extends CryptoHelper 
{
    private static final String TAG = "AndroidCryptoHelper";
    
    /**
     * Built lazily from AES_IV by getIV and reused for every cipher this instance creates, so all
     * symmetric operations share one IV.
     */
    private IvParameterSpec ivSpec;
    
	public static void init() 
	{
	    // Registration comes first; the native init call also loads the native library through
	    // NativeCryptoHelper's static block.
	    CryptoHelper.setImplementation(new AndroidCryptoHelper());
	    NativeCryptoHelper.init();
	}
	
	private IvParameterSpec getIV() {
		if(ivSpec == null)
		{
			ivSpec = new IvParameterSpec(AES_IV);
		}
		return ivSpec;
	}
	
	public byte [] getIVBytes() {
	    return getIV().getIV();
	}
	
 	@Override
	public Key getGeneralKey() 
	{
	    Key key = null;
	    
	    try {
    	    // Built once and cached in the shared static key field: a key made from AES_KEY
    	    // decrypts AES_KEY itself without padding, and the result becomes the real key. Any
    	    // exception is swallowed and null is returned for that call.
    	    if (AndroidCryptoHelper.key == null)
    	    {
                AndroidCryptoHelper.key = makeKey(AES_KEY);
        		byte [] k2 = decrypt(AndroidCryptoHelper.key, AES_KEY, false);
        		AndroidCryptoHelper.key = makeKey(k2);
    	    } 
    	    key = AndroidCryptoHelper.key;
	    } catch (Exception e) {};
	    
		return key;
	}
	
    private Cipher getCipher(Key key, int op, boolean padding)
	{
		IvParameterSpec ivSpec = getIV();
		// Keys must come from this class's makeKey; any other Key type throws ClassCastException
		// here.
		SecretKey k2 = ((AndroidKey)key).key;
		Cipher cipher = null;

		try {
            // On failure the exception is logged and null is returned, and the callers below have
            // to handle that null.
            cipher = Crypto.getCipher(k2, ivSpec, op, padding);
        } catch (Exception e) {
            Log.error(TAG, "Decrypt exception", e);
        }
        
        return cipher;
	}
    
	public byte [] runCipher(Key key, int op, byte [] data, boolean padding) throws BadKeyException {
		
	    byte [] ret = null;
	    try {
    		Cipher cipher = getCipher(key, op, padding);
            // If getCipher returned null, the resulting NullPointerException falls to the generic
            // catch and null is returned.
            ret = cipher.doFinal(data);
	    } catch (BadPaddingException e) {
            // Bad padding is surfaced to the caller as BadKeyException instead of being logged;
            // every other failure yields null.
            throw new BadKeyException();
	    } catch (Exception e) {
	        Log.error(TAG, "Cipher exception", e);
	    }
	    return ret;
	}
	
	@Override
	public byte [] base64Decode(String data) {
	    return com.cyvonix.android.utils.Base64.decodeBase64(data);
	}
	
	@Override
	public String base64Encode(byte[] data) {
        return new String(com.cyvonix.android.utils.Base64.encodeBase64(data));	    
	}
	
    @Override
	public byte [] decrypt(Key key, byte[] data, boolean padding) throws BadKeyException {
	    return runCipher(key, Cipher.DECRYPT_MODE, data, padding);
	}
	
    @Override
    public InputStream decryptStream(Key key, InputStream input, boolean padding) throws Exception {
        InputStream ret = null;
        
        Cipher cipher = getCipher(key, Cipher.DECRYPT_MODE, padding);
        if (cipher != null)     ret = new CipherInputStream(input, cipher);
        
        return ret;
    }

    @Override
    public byte[] encrypt(Key key, byte[] data, boolean padding) throws BadKeyException {
        return runCipher(key, Cipher.ENCRYPT_MODE, data, padding);
    }

    @Override
    public byte [] encryptForServer(byte [] data) throws Exception {
        byte [] encrypted = null;
        
        try {
            // Signum 1 reads SERVER_N and SERVER_E as unsigned magnitudes, so a leading byte with
            // its high bit set does not make the number negative.
            BigInteger n = new BigInteger(1, SERVER_N);
            BigInteger e = new BigInteger(1, SERVER_E);

            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(n, e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
            
            // PKCS#1 v1.5 padding limits the input to the modulus length minus 11 bytes; longer
            // data fails, is logged, and null is returned.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");;
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            Log.error(TAG, "encryptForServer failed", e);
        }
        return encrypted;
    }
    
    @Override
    public OutputStream encryptStream(Key key, OutputStream output, boolean padding) throws Exception {
        OutputStream ret = null;
        
        Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE, padding);
        
        // A null cipher gives a null stream, so callers must check the result before writing.
        if (cipher != null)
            ret = new CipherOutputStream(output, cipher);
        
        return ret;
    }
    
    @Override
    public Key makeKey(byte[] data) {
        AndroidKey key = new AndroidKey();
        
        try {
            // If key creation fails, the returned AndroidKey still exists but wraps no key, so
            // later cipher calls on it fail.
            key.key = Crypto.makeKey(data);
        } catch (Throwable e) {
            Log.error(TAG, "Could not create key!", e);
        }
        return key;
    }
    
    @Override
    public String md5(byte[] data) {
        String ret = null;
        
        try {
            ret = Crypto.md5(data);
        } catch (Throwable e) {
            Log.error(TAG, "Could not md5", e);
        }
        return ret;
    }

    private static final class AndroidKey implements Key {
        protected SecretKey key;
        
        @Override
        public byte[] getBytes() {
            byte [] ret = null;
            
            try {
                // A null inner key throws here and is caught, giving null.
                ret = key.getEncoded();
            } catch (Throwable e) {
                Log.error("BBKey", "getData ", e);
            }
            
            return ret;
        }
      }
}
