/*
 * Stand-in for the maker's libjni (de.lanteno.jni.Library and its pointer classes), which is not
 * here. It holds only what Library's static initializer calls: the native type sizes and the
 * initIDs of the pointer classes. Built by stubs/native/build.sh.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1BYTE(JNIEnv *env, jclass cls) { return sizeof(jbyte); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1SHORT(JNIEnv *env, jclass cls) { return sizeof(short); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1INT(JNIEnv *env, jclass cls) { return sizeof(int); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1LONG(JNIEnv *env, jclass cls) { return sizeof(long); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1FLOAT(JNIEnv *env, jclass cls) { return sizeof(float); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1DOUBLE(JNIEnv *env, jclass cls) { return sizeof(double); }
JNIEXPORT jlong JNICALL Java_de_lanteno_jni_Library_SIZEOF_1POINTER(JNIEnv *env, jclass cls) { return sizeof(void *); }

/* The pointer classes keep no native field IDs in this stand-in; 0 reports success. */
JNIEXPORT jint JNICALL Java_de_lanteno_jni_BytePointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_DoublePointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_FloatPointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_IntPointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_LongPointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_Pointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_PPointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_ShortPointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_TypedPointer_initIDs(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_de_lanteno_jni_JNI_initIDs(JNIEnv *env, jclass cls) { return 0; }
