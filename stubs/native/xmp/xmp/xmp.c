/*
 * Stand-in for the maker's libxmp (de.lanteno.xmp XMP and XMPFiles, the binding of Adobe's XMP
 * toolkit), which is not here. It hands each call on to Debian's Exempi (libexempi, built on that
 * toolkit's XMPFiles; `apt-get install -y libexempi-dev`), linked through pkg-config (the name is
 * in the file pkg-config beside this one) by stubs/native/build.sh into <out>/xmp/lib/libxmp.so.
 * It holds what the program calls: XMP.Initialize, which the desktop program's static initializer
 * calls (xmp_init), and the file access of XMPFiles that XmpMetadataHandler uses to read and write
 * a clip's or still's embedded XMP:
 * - OpenFile0: the path as UTF-8 bytes and the open flags (Exempi's XMP_OPEN_* have the toolkit's
 *   values); a handle, the address of Exempi's file object, or 0 when the file does not open.
 *   Exempi finds the file's format itself, as the toolkit does for kXMP_UnknownFile, the only format
 *   the program passes; the format code is not handed on.
 * - GetXMP0: the file's XMP (reconciled with the file's own metadata, as the toolkit reads it)
 *   serialized as a UTF-8 packet without wrapper, or null when the file has none.
 * - CanPutXMP0 / PutXMP0: whether the serialized packet can go into the file, and putting it; a put
 *   packet is written into a file opened for update when the file is closed.
 * - CloseFileAndDestroy0: closes (writing what was put) and frees the file object; answers 0, the
 *   handle of no file.
 * A put or a close that fails throws com.adobe.xmp.XMPException with Exempi's error code (the
 * toolkit's codes), as the toolkit throws its XMP_Error; the program's callers then write a sidecar.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <exempi/xmp.h>

static void throw_xmp_error(JNIEnv *env, const char *what, int code) {
    jclass c = (*env)->FindClass(env, "com/adobe/xmp/XMPException");
    jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V") : NULL;
    jthrowable t = init ? (*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, what), (jint)code) : NULL;
    if (t) (*env)->Throw(env, t);
}

/* The Java byte array as a NUL-terminated copy (free it), its length in *len. */
static char *bytes_of(JNIEnv *env, jbyteArray array, size_t *len) {
    jsize n = (*env)->GetArrayLength(env, array);
    char *s = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)s);
    s[n] = 0;
    if (len) *len = (size_t)n;
    return s;
}

JNIEXPORT void JNICALL Java_de_lanteno_xmp_XMP_Initialize(JNIEnv *env, jclass cls) {
    xmp_init();
}

JNIEXPORT jlong JNICALL Java_de_lanteno_xmp_XMPFiles_OpenFile0(JNIEnv *env, jclass cls, jbyteArray path, jlong format, jint openFlags) {
    char *p = bytes_of(env, path, NULL);
    XmpFilePtr xf = xmp_files_new();
    if (!xmp_files_open(xf, p, (XmpOpenFileOptions)openFlags)) {
        xmp_files_free(xf);
        xf = NULL;
    }
    free(p);
    return (jlong)(intptr_t)xf;
}

JNIEXPORT jbyteArray JNICALL Java_de_lanteno_xmp_XMPFiles_GetXMP0(JNIEnv *env, jobject self, jlong handle) {
    XmpFilePtr xf = (XmpFilePtr)(intptr_t)handle;
    XmpPtr xmp = xmp_new_empty();
    XmpStringPtr packet = xmp_string_new();
    jbyteArray result = NULL;
    if (xmp_files_get_xmp(xf, xmp) && xmp_serialize(xmp, packet, XMP_SERIAL_OMITPACKETWRAPPER, 0)) {
        jsize n = (jsize)xmp_string_len(packet);
        result = (*env)->NewByteArray(env, n);
        if (result) (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *)xmp_string_cstr(packet));
    }
    xmp_string_free(packet);
    xmp_free(xmp);
    return result;
}

JNIEXPORT jboolean JNICALL Java_de_lanteno_xmp_XMPFiles_CanPutXMP0(JNIEnv *env, jobject self, jlong handle, jbyteArray packet) {
    size_t len;
    char *p = bytes_of(env, packet, &len);
    bool can = xmp_files_can_put_xmp_cstr((XmpFilePtr)(intptr_t)handle, p, len);
    free(p);
    return can ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_de_lanteno_xmp_XMPFiles_PutXMP0(JNIEnv *env, jobject self, jlong handle, jbyteArray packet) {
    size_t len;
    char *p = bytes_of(env, packet, &len);
    bool put = xmp_files_put_xmp_cstr((XmpFilePtr)(intptr_t)handle, p, len);
    free(p);
    if (!put) throw_xmp_error(env, "The XMP packet could not be put into the file", xmp_get_error());
}

JNIEXPORT jlong JNICALL Java_de_lanteno_xmp_XMPFiles_CloseFileAndDestroy0(JNIEnv *env, jobject self, jlong handle) {
    XmpFilePtr xf = (XmpFilePtr)(intptr_t)handle;
    bool closed = xmp_files_close(xf, XMP_CLOSE_NOOPTION);
    int error = closed ? 0 : xmp_get_error();
    xmp_files_free(xf);
    if (!closed) throw_xmp_error(env, "The file could not be closed (its XMP not written)", error);
    return 0;
}
