/*
 * Stand-in for the media engine's own native library (the one named by the @NativeLibrary of
 * de.lanteno.me.MediaEngineConfig), which is not here. It holds only the licence signature check of
 * de.lanteno.me.licensing.MediaEngineLicenseDecoder, and that check refuses every licence.
 * Built by stubs/native/build.sh.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_de_lanteno_me_licensing_MediaEngineLicenseDecoder_verify(JNIEnv *env, jobject self,
        jbyteArray payload, jbyteArray signature)
{
    jclass cls = (*env)->FindClass(env, "java/lang/SecurityException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, "Licence signature not accepted");
    }
}
