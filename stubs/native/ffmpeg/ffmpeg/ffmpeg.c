/*
 * Stand-in for the maker's libffmpeg JNI binding (de.lanteno.ffmpeg.jni: AVCodecLib, AVFormatLib,
 * AVCodec) over the FFmpeg libraries, which are not here. It holds only what the licence check of
 * the bundled build calls (the media engine's start: FfmpegBuild -> LicenseChecker ->
 * FFmpegCapabilities) and the constants the binding classes read when they initialise. It reports
 * itself plainly: an LGPL build without GPL or non-free configuration flags and with no codecs,
 * because it decodes and encodes nothing; every other FFmpeg call is absent and fails at its first
 * use. Built by stubs/native/build.sh into <out>/ffmpeg/lib/libffmpeg.so.
 */
#include <jni.h>
#include <stdint.h>

static const char LICENSE[] = "LGPL version 2.1 or later";
static const char CONFIGURATION[] = "--enable-shared --disable-static --disable-programs";
static const char FORMAT_IDENT[] = "Lavf-stand-in";

/* A BytePointer over a static C string (the caller reads it with readUtf8). */
static jobject byte_pointer(JNIEnv *env, const char *s) {
    jclass cls = (*env)->FindClass(env, "de/lanteno/jni/BytePointer");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, cls, init, (jlong)(intptr_t)s);
}

JNIEXPORT jobject JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_avcodec_1license(JNIEnv *env, jclass cls) {
    return byte_pointer(env, LICENSE);
}
JNIEXPORT jobject JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_avcodec_1configuration(JNIEnv *env, jclass cls) {
    return byte_pointer(env, CONFIGURATION);
}
JNIEXPORT jobject JNICALL Java_de_lanteno_ffmpeg_jni_avformat_AVFormatLib_avformat_1license(JNIEnv *env, jclass cls) {
    return byte_pointer(env, LICENSE);
}
JNIEXPORT jobject JNICALL Java_de_lanteno_ffmpeg_jni_avformat_AVFormatLib_avformat_1configuration(JNIEnv *env, jclass cls) {
    return byte_pointer(env, CONFIGURATION);
}

/* No codec is registered: the iteration ends at once (null, as FFmpeg's after its last codec). */
JNIEXPORT jobject JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_av_1codec_1iterate(JNIEnv *env, jclass cls, jobject opaque) {
    return NULL;
}

/* Constants from the FFmpeg headers, read by the binding classes' static initializers. */
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1CAP_1DELAY(JNIEnv *env, jclass cls) { return 1 << 5; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1CAP_1FRAME_1THREADS(JNIEnv *env, jclass cls) { return 1 << 12; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1CAP_1SLICE_1THREADS(JNIEnv *env, jclass cls) { return 1 << 13; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1CAP_1AUTO_1THREADS(JNIEnv *env, jclass cls) { return 1 << 15; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1INPUT_1BUFFER_1PADDING_1SIZE(JNIEnv *env, jclass cls) { return 64; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1HW_1CONFIG_1METHOD_1HW_1DEVICE_1CTX(JNIEnv *env, jclass cls) { return 0x01; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1HW_1CONFIG_1METHOD_1HW_1FRAMES_1CTX(JNIEnv *env, jclass cls) { return 0x02; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1HW_1CONFIG_1METHOD_1INTERNAL(JNIEnv *env, jclass cls) { return 0x04; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avcodec_AVCodecLib_AV_1CODEC_1HW_1CONFIG_1METHOD_1AD_1HOC(JNIEnv *env, jclass cls) { return 0x08; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avformat_AVFormatLib_AVSEEK_1SIZE(JNIEnv *env, jclass cls) { return 0x10000; }
JNIEXPORT jint JNICALL Java_de_lanteno_ffmpeg_jni_avformat_AVFormatLib_AVSEEK_1FORCE(JNIEnv *env, jclass cls) { return 0x20000; }
JNIEXPORT jstring JNICALL Java_de_lanteno_ffmpeg_jni_avformat_AVFormatLib_LIBAVFORMAT_1IDENT(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, FORMAT_IDENT);
}
