/*
 * Stand-in for the app's native library libmonerujo: only the two JNI calls of
 * com.m2049r.xmrwallet.dex.DexNative, handed on to libsodium.
 */
#include <jni.h>
#include <sodium.h>

JNIEXPORT jbyteArray JNICALL Java_com_m2049r_xmrwallet_dex_DexNative_passwordKey(
        JNIEnv *env, jclass cls, jbyteArray password, jbyteArray salt, jint memoryKiB, jint iterations) {
    unsigned char key[32];
    jbyteArray out = NULL;
    if (sodium_init() < 0 || password == NULL || salt == NULL
            || (*env)->GetArrayLength(env, salt) != crypto_pwhash_SALTBYTES)
        return NULL;
    jsize length = (*env)->GetArrayLength(env, password);
    jbyte *pass = (*env)->GetByteArrayElements(env, password, NULL);
    jbyte *salty = (*env)->GetByteArrayElements(env, salt, NULL);
    int failed = crypto_pwhash(key, sizeof key, (const char *) pass, (unsigned long long) length,
            (const unsigned char *) salty, (unsigned long long) iterations,
            (size_t) memoryKiB * 1024, crypto_pwhash_ALG_ARGON2ID13);
    (*env)->ReleaseByteArrayElements(env, password, pass, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, salt, salty, JNI_ABORT);
    if (!failed) {
        out = (*env)->NewByteArray(env, sizeof key);
        if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, sizeof key, (const jbyte *) key);
    }
    sodium_memzero(key, sizeof key);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_m2049r_xmrwallet_dex_DexNative_verify(
        JNIEnv *env, jclass cls, jbyteArray publicKey, jbyteArray message, jbyteArray signature) {
    if (sodium_init() < 0 || publicKey == NULL || message == NULL || signature == NULL
            || (*env)->GetArrayLength(env, publicKey) != crypto_sign_PUBLICKEYBYTES
            || (*env)->GetArrayLength(env, signature) != crypto_sign_BYTES)
        return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, message);
    jbyte *key = (*env)->GetByteArrayElements(env, publicKey, NULL);
    jbyte *text = (*env)->GetByteArrayElements(env, message, NULL);
    jbyte *sig = (*env)->GetByteArrayElements(env, signature, NULL);
    int result = crypto_sign_verify_detached((const unsigned char *) sig, (const unsigned char *) text,
            (unsigned long long) length, (const unsigned char *) key);
    (*env)->ReleaseByteArrayElements(env, publicKey, key, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, message, text, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, signature, sig, JNI_ABORT);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}
