/*
 * Stand-in for the C-library part of the maker's libjni (de.lanteno.jni.STDLib, the raw memory
 * access of Pointer, BytePointer, IntPointer, LongPointer and PPointer), which is not here. Each
 * function hands on to the C library or reads/writes the given address; this is what STDLib's
 * class initializer and the pointer reads (BytePointer.readUtf8, PPointer slots, int and long
 * values such as swscale's strides) call. Built with jni.c into libjni by
 * stubs/native/build.sh.
 */
#include <jni.h>
#include <errno.h>
#include <locale.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>
#include <dlfcn.h>

#define PTR(a) ((void *)(intptr_t)(a))
#define ADDR(p) ((jlong)(intptr_t)(p))

/* STDLib constants, read once by its static initializer. */
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_SEEK_1SET(JNIEnv *env, jclass cls) { return SEEK_SET; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_SEEK_1CUR(JNIEnv *env, jclass cls) { return SEEK_CUR; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_SEEK_1END(JNIEnv *env, jclass cls) { return SEEK_END; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_EAGAIN(JNIEnv *env, jclass cls) { return EAGAIN; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1ALL(JNIEnv *env, jclass cls) { return LC_ALL; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1COLLATE(JNIEnv *env, jclass cls) { return LC_COLLATE; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1CTYPE(JNIEnv *env, jclass cls) { return LC_CTYPE; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1MESSAGES(JNIEnv *env, jclass cls) { return LC_MESSAGES; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1MONETARY(JNIEnv *env, jclass cls) { return LC_MONETARY; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1NUMERIC(JNIEnv *env, jclass cls) { return LC_NUMERIC; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_LC_1TIME(JNIEnv *env, jclass cls) { return LC_TIME; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_SIGABRT(JNIEnv *env, jclass cls) { return SIGABRT; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_SIGSEGV(JNIEnv *env, jclass cls) { return SIGSEGV; }

/* Memory. */
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_malloc0(JNIEnv *env, jclass cls, jlong size) { return ADDR(malloc((size_t)size)); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_calloc0(JNIEnv *env, jclass cls, jlong count, jlong size) { return ADDR(calloc((size_t)count, (size_t)size)); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_realloc0(JNIEnv *env, jclass cls, jlong address, jlong size) { return ADDR(realloc(PTR(address), (size_t)size)); }
JNIEXPORT void JNICALL Java_de_lanteno_jni_STDLib_free0(JNIEnv *env, jclass cls, jlong address) { free(PTR(address)); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_alignedMalloc0(JNIEnv *env, jclass cls, jlong size, jlong alignment) {
    void *p = NULL;
    return posix_memalign(&p, (size_t)alignment, (size_t)size) == 0 ? ADDR(p) : 0;
}
JNIEXPORT void JNICALL Java_de_lanteno_jni_STDLib_alignedFree0(JNIEnv *env, jclass cls, jlong address) { free(PTR(address)); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_memcpy0(JNIEnv *env, jclass cls, jlong dst, jlong src, jlong size) { return ADDR(memcpy(PTR(dst), PTR(src), (size_t)size)); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_memset0(JNIEnv *env, jclass cls, jlong address, jint value, jlong size) { return ADDR(memset(PTR(address), value, (size_t)size)); }

/* Strings. */
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_strlen0(JNIEnv *env, jclass cls, jlong address) { return (jlong)strlen(PTR(address)); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_strnlen0(JNIEnv *env, jclass cls, jlong address, jlong max) { return (jlong)strnlen(PTR(address), (size_t)max); }
/* Counts 16-bit units up to a zero unit (STDLib.readUtf16 decodes the result as UTF-16LE). */
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_wcsnlen0(JNIEnv *env, jclass cls, jlong address, jlong max) {
    const uint16_t *s = PTR(address);
    jlong n = 0;
    while (n < max && s[n] != 0) n++;
    return n;
}
JNIEXPORT jstring JNICALL Java_de_lanteno_jni_STDLib_setlocale(JNIEnv *env, jclass cls, jint category, jstring locale) {
    const char *l = locale ? (*env)->GetStringUTFChars(env, locale, NULL) : NULL;
    const char *r = setlocale(category, l);
    if (l) (*env)->ReleaseStringUTFChars(env, locale, l);
    return r ? (*env)->NewStringUTF(env, r) : NULL;
}

/* Process. */
JNIEXPORT jint JNICALL Java_de_lanteno_jni_STDLib_raise(JNIEnv *env, jclass cls, jint sig) { return raise(sig); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_STDLib_getGlobalSymbol(JNIEnv *env, jclass cls, jbyteArray name) {
    jsize n = (*env)->GetArrayLength(env, name);
    char buf[512];
    if (n >= (jsize)sizeof(buf)) return 0;
    (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)buf);
    buf[n] = 0;
    return ADDR(dlsym(RTLD_DEFAULT, buf));
}
JNIEXPORT jbyteArray JNICALL Java_de_lanteno_jni_STDLib_gethostname0(JNIEnv *env, jclass cls) {
    char buf[256];
    if (gethostname(buf, sizeof(buf)) != 0) return NULL;
    buf[sizeof(buf) - 1] = 0;
    jsize n = (jsize)strlen(buf);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)buf);
    return a;
}

/* Pointer access. */
JNIEXPORT jobject JNICALL Java_de_lanteno_jni_Pointer_asByteBuffer0(JNIEnv *env, jclass cls, jlong peer, jlong length) {
    return (*env)->NewDirectByteBuffer(env, PTR(peer), length);
}
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Pointer_fromByteBuffer0(JNIEnv *env, jclass cls, jobject buffer) {
    return ADDR((*env)->GetDirectBufferAddress(env, buffer));
}
JNIEXPORT void JNICALL Java_de_lanteno_jni_Pointer_setStruct(JNIEnv *env, jclass cls, jlong target, jlong struct_peer, jlong size) {
    memcpy(PTR(target), PTR(struct_peer), (size_t)size);
}
JNIEXPORT jbyte JNICALL Java_de_lanteno_jni_BytePointer_getByte0(JNIEnv *env, jclass cls, jlong target) { return *(jbyte *)PTR(target); }
JNIEXPORT void JNICALL Java_de_lanteno_jni_BytePointer_setByte0(JNIEnv *env, jclass cls, jlong target, jbyte value) { *(jbyte *)PTR(target) = value; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_IntPointer_getInt0(JNIEnv *env, jclass cls, jlong target) { return *(int *)PTR(target); }
JNIEXPORT void JNICALL Java_de_lanteno_jni_IntPointer_setInt0(JNIEnv *env, jclass cls, jlong target, jint value) { *(int *)PTR(target) = value; }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_LongPointer_getLong0(JNIEnv *env, jclass cls, jlong target) { return *(long *)PTR(target); }
JNIEXPORT void JNICALL Java_de_lanteno_jni_LongPointer_setLong0(JNIEnv *env, jclass cls, jlong target, jlong value) { *(long *)PTR(target) = (long)value; }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_PPointer_getPointedToPointer(JNIEnv *env, jclass cls, jlong address) { return ADDR(*(void **)PTR(address)); }
/* Stores newval in the slot and hands back the value it held. */
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_PPointer_setPointedToPointer(JNIEnv *env, jclass cls, jlong address, jlong newval) {
    void **slot = PTR(address);
    void *old = *slot;
    *slot = PTR(newval);
    return ADDR(old);
}
