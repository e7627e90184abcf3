/*
 * Stand-in for the OpenCL part of the maker's libjni (de.lanteno.media.av.opencl.jni.CL, the
 * binding of the OpenCL host API), which is not here. This machine is taken to have no OpenCL
 * platform: clGetPlatformIDs reports none, so the callers (the RED SDK's GPU probe, the device
 * lists) find no GPU and run on without one. Built with jni.c into libjni by stubs/native/build.sh.
 */
#include <jni.h>

JNIEXPORT jlongArray JNICALL Java_de_lanteno_media_av_opencl_jni_CL_clGetPlatformIDs0(JNIEnv *env, jclass cls)
{
    return (*env)->NewLongArray(env, 0);
}
