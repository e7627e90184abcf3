/*
 * Stand-in for the program's own native library (the one named by the @NativeLibrary of
 * de.lanteno.mediatool.MediaTool), which is not here. It holds only the licence signature check of
 * de.lanteno.mediatool.services.MediaToolLicenseDecoder, and that check refuses every licence
 * (SignatureException, as LicenseManager declares).
 * Built by stubs/native/build.sh.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_de_lanteno_mediatool_services_MediaToolLicenseDecoder_verify(JNIEnv *env, jobject self,
        jbyteArray payload, jbyteArray signature)
{
    jclass cls = (*env)->FindClass(env, "java/security/SignatureException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, "Licence signature not accepted");
    }
}
