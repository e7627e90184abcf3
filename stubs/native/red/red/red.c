/*
 * Stand-in for the maker's libred (de.lanteno.red.R3DSDK, the binding of the RED R3D SDK), which is
 * not here. The SDK itself is not here either: InitializeSdk reports it as not found, so the code
 * runs on and decodes no R3D clip. Built by stubs/native/build.sh.
 */
#include <jni.h>

/* InitializeStatus.ISR3DSDKLibraryNotFound */
#define IS_R3DSDK_LIBRARY_NOT_FOUND 2

JNIEXPORT void JNICALL Java_de_lanteno_red_R3DSDK_initIDs(JNIEnv *env, jclass cls) { }

JNIEXPORT jint JNICALL Java_de_lanteno_red_R3DSDK_InitializeSdk(JNIEnv *env, jclass cls, jbyteArray libDir,
        jint options)
{
    return IS_R3DSDK_LIBRARY_NOT_FOUND;
}

JNIEXPORT jbyteArray JNICALL Java_de_lanteno_red_R3DSDK_GetSdkVersion0(JNIEnv *env, jclass cls)
{
    static const char version[] = "R3D SDK not available";
    jbyteArray result = (*env)->NewByteArray(env, sizeof(version) - 1);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, sizeof(version) - 1, (const jbyte *) version);
    }
    return result;
}

JNIEXPORT void JNICALL Java_de_lanteno_red_R3DSDK_FinalizeSdk(JNIEnv *env, jclass cls) { }
