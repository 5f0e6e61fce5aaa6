/*
 * librdio: the native part of com.cyvonix.android.crypto.NativeCryptoHelper.
 *
 * Offline audio ("mp3-enc") is stored as the server sends it: AES-128 in CTR mode, each
 * 128 KiB chunk of the file encrypted on its own from the same key and IV, so that
 * ContentServer can decrypt chunk by chunk. decrypt(data, key, iv) undoes one chunk.
 */
#include <jni.h>
#include <openssl/evp.h>

JNIEXPORT void JNICALL
Java_com_cyvonix_android_crypto_NativeCryptoHelper_init(JNIEnv *env, jclass cls)
{
    OpenSSL_add_all_algorithms();
}

JNIEXPORT jbyteArray JNICALL
Java_com_cyvonix_android_crypto_NativeCryptoHelper_decrypt(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key, jbyteArray iv)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyteArray out;
    jbyte *in, *k, *v, *o;
    EVP_CIPHER_CTX *ctx;
    int n = 0, fin = 0;

    if ((*env)->GetArrayLength(env, key) != 16 || (*env)->GetArrayLength(env, iv) != 16)
        return NULL;
    out = (*env)->NewByteArray(env, len);
    if (out == NULL)
        return NULL;
    in = (*env)->GetByteArrayElements(env, data, NULL);
    k = (*env)->GetByteArrayElements(env, key, NULL);
    v = (*env)->GetByteArrayElements(env, iv, NULL);
    o = (*env)->GetByteArrayElements(env, out, NULL);

    ctx = EVP_CIPHER_CTX_new();
    if (ctx != NULL
            && EVP_DecryptInit_ex(ctx, EVP_aes_128_ctr(), NULL, (unsigned char *) k, (unsigned char *) v)
            && EVP_DecryptUpdate(ctx, (unsigned char *) o, &n, (unsigned char *) in, len))
        EVP_DecryptFinal_ex(ctx, (unsigned char *) o + n, &fin);
    EVP_CIPHER_CTX_free(ctx);

    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return out;
}
