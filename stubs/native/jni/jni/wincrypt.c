/*
 * Stand-in for the data protection part of the maker's libjni (de.lanteno.jni.win32.Wincrypt, the
 * binding of CryptProtectData / CryptUnprotectData and their DATA_BLOB, with the Winbase calls
 * GetLastError and LocalFree that Wincrypt.protectData / unprotectData make), which is not here.
 * Off macOS the program keeps the passwords of its delivery endpoints with it
 * (WincryptEncryptionService, the endpoints file). This is not Windows' data protection and no
 * cryptography: it is a plain local protection of its own that round-trips. A protected blob is
 * the bytes "LPW1", a 32-bit check of the entropy (FNV-1a, little-endian) and the data, each data
 * byte XORed with an entropy byte and its position. Unprotecting with other entropy, or bytes that
 * are no such blob, fails with ERROR_INVALID_DATA, which GetLastError answers (kept per thread).
 * The flags change nothing and no description is kept. The output buffer comes from the C library,
 * and LocalFree gives it back. Constants and the DATA_BLOB layout have the values of the Windows
 * headers. Built with jni.c and win32.c (peer, struct_at) into libjni by stubs/native/build.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define WC(name) Java_de_lanteno_jni_win32_Wincrypt_##name
#define BLOB(name) Java_de_lanteno_jni_win32_Wincrypt_00024DATA_1BLOB_##name
#define WB(name) Java_de_lanteno_jni_win32_Winbase_##name

#define ERROR_INVALID_PARAMETER 87
#define ERROR_INVALID_DATA 13
#define ERROR_OUTOFMEMORY 14

typedef struct { uint32_t cbData; uint8_t *pbData; } data_blob;

void *peer(JNIEnv *env, jobject o);
jobject struct_at(JNIEnv *env, const char *name, const void *address);

static __thread jint last_error;

JNIEXPORT jint JNICALL WC(CRYPTPROTECT_1UI_1FORBIDDEN)(JNIEnv *env, jclass c) { return 0x1; }
JNIEXPORT jint JNICALL WC(CRYPTPROTECT_1LOCAL_1MACHINE)(JNIEnv *env, jclass c) { return 0x4; }
JNIEXPORT jint JNICALL WC(CRYPTPROTECT_1AUDIT)(JNIEnv *env, jclass c) { return 0x10; }
JNIEXPORT jint JNICALL WC(CRYPTPROTECT_1VERIFY_1PROTECTION)(JNIEnv *env, jclass c) { return 0x40; }

/* ---- DATA_BLOB: its fields through the struct's peer ---- */
JNIEXPORT jlong JNICALL BLOB(SIZEOF)(JNIEnv *env, jclass c) { return (jlong)sizeof(data_blob); }
JNIEXPORT jint JNICALL BLOB(cbData__)(JNIEnv *env, jobject self) { return (jint)((data_blob *)peer(env, self))->cbData; }
JNIEXPORT void JNICALL BLOB(cbData__I)(JNIEnv *env, jobject self, jint len) { ((data_blob *)peer(env, self))->cbData = (uint32_t)len; }
/* A BytePointer (its (long) constructor) viewing the buffer, or null for none. */
JNIEXPORT jobject JNICALL BLOB(pbData__)(JNIEnv *env, jobject self) {
    uint8_t *p = ((data_blob *)peer(env, self))->pbData;
    return p == NULL ? NULL : struct_at(env, "de/lanteno/jni/BytePointer", p);
}
JNIEXPORT void JNICALL BLOB(pbData__Lde_lanteno_jni_BytePointer_2)(JNIEnv *env, jobject self, jobject bytes) {
    ((data_blob *)peer(env, self))->pbData = peer(env, bytes);
}

/* ---- the protection ---- */
static const uint8_t MAGIC[4] = {'L', 'P', 'W', '1'};

static uint32_t entropy_check(const data_blob *entropy) {
    uint32_t h = 2166136261u;
    for (uint32_t i = 0; entropy != NULL && i < entropy->cbData; i++) h = (h ^ entropy->pbData[i]) * 16777619u;
    return h;
}

static uint8_t mask(const data_blob *entropy, uint32_t i) {
    uint8_t e = entropy != NULL && entropy->cbData > 0 ? entropy->pbData[i % entropy->cbData] : 0;
    return (uint8_t)(e ^ (i * 131u + 7u));
}

static jboolean fail(jint error) {
    last_error = error;
    return JNI_FALSE;
}

/* Protects (a header, then the masked data) or unprotects (checks the header, unmasks) the input
 * into a new output buffer. */
static jboolean crypt_data(JNIEnv *env, jobject dataIn, jobject optionalEntropy, jobject dataOut, int protect) {
    const data_blob *in = peer(env, dataIn), *entropy = peer(env, optionalEntropy);
    data_blob *out = peer(env, dataOut);
    if (in == NULL || out == NULL) return fail(ERROR_INVALID_PARAMETER);
    uint32_t check = entropy_check(entropy), header = protect ? 0 : 8;
    if (!protect) {
        uint32_t stored = 0;
        for (int k = 0; in->cbData >= 8 && k < 4; k++) stored |= (uint32_t)in->pbData[4 + k] << (8 * k);
        if (in->cbData < 8 || memcmp(in->pbData, MAGIC, 4) != 0 || stored != check) return fail(ERROR_INVALID_DATA);
    }
    uint32_t n = in->cbData - header, offset = protect ? 8 : 0;
    uint8_t *buf = malloc((size_t)n + offset + 1);
    if (buf == NULL) return fail(ERROR_OUTOFMEMORY);
    if (protect) {
        memcpy(buf, MAGIC, 4);
        for (int k = 0; k < 4; k++) buf[4 + k] = (uint8_t)(check >> (8 * k));
    }
    for (uint32_t i = 0; i < n; i++) buf[offset + i] = in->pbData[header + i] ^ mask(entropy, i);
    out->cbData = n + offset;
    out->pbData = buf;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL WC(CryptProtectData)(JNIEnv *env, jclass c, jobject dataIn, jobject description,
        jobject optionalEntropy, jobject reserved, jobject prompt, jint flags, jobject dataOut) {
    return crypt_data(env, dataIn, optionalEntropy, dataOut, 1);
}

JNIEXPORT jboolean JNICALL WC(CryptUnprotectData)(JNIEnv *env, jclass c, jobject dataIn, jobject description,
        jobject optionalEntropy, jobject reserved, jobject prompt, jint flags, jobject dataOut) {
    return crypt_data(env, dataIn, optionalEntropy, dataOut, 0);
}

/* ---- Winbase: the last error and the release of an output buffer (NULL: freed) ---- */
JNIEXPORT jint JNICALL WB(GetLastError)(JNIEnv *env, jclass c) { return last_error; }
JNIEXPORT jobject JNICALL WB(LocalFree)(JNIEnv *env, jclass c, jobject handle) {
    free(peer(env, handle));
    return NULL;
}
