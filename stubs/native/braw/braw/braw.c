/*
 * Stand-in for the maker's libbraw (de.lanteno.braw.BlackmagicRawAPIDispatch, the binding of the
 * Blackmagic RAW SDK), which is not here. The SDK is not here either: no factory can be created,
 * so BlackmagicRawAPIDispatch.initialize fails as its code expects and no BRAW clip is decoded.
 * Built by stubs/native/build.sh.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_de_lanteno_braw_BlackmagicRawAPIDispatch_CreateBlackmagicRawFactoryInstance0(JNIEnv *env,
        jclass cls)
{
    return 0;
}
