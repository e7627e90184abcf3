/*
 * Stand-in for the maker's libxmp (de.lanteno.xmp.XMP, the XMP toolkit binding), which is not
 * here. It holds only XMP.Initialize, which the desktop program's static initializer calls; the
 * toolkit's metadata functions are absent and fail at their first call. Built by
 * stubs/native/build.sh.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_de_lanteno_xmp_XMP_Initialize(JNIEnv *env, jclass cls) { }
