/*
 * Stand-in for the maker's libffmpeg JNI binding (de.lanteno.ffmpeg.jni), which is not here: a thin
 * JNI layer over the FFmpeg libraries that Debian serves (libavformat, libavcodec, libavutil,
 * libswscale, libswresample, libavfilter), linked through pkg-config (the names are in the file pkg-config beside
 * this one) by stubs/native/build.sh into <out>/ffmpeg/lib/libffmpeg.so. Each native method of
 * AVFormatLib, AVCodecLib, AVUtilLib, SWScaleLib, SWResampleLib, AVFilterLib and the struct classes calls the
 * FFmpeg function of the same name or reads the named field through the struct's peer; constants
 * come from the headers; licence and configuration answer what the linked FFmpeg says. It holds
 * what the media jobs call: opening an input through a Java channel, its streams, codec parameters
 * and names, durations, dictionaries, packets, decoding and encoding video and audio frames, muxing packets into an output written through a Java channel, audio
 * sample buffers and byte FIFOs, image buffers, converting frames (libswscale, with its colour details) and audio (libswresample), and filter graphs (libavfilter). Methods not listed here are absent and fail at their first use
 * (UnsatisfiedLinkError).
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavfilter/avfilter.h>
#include <libavfilter/buffersink.h>
#include <libavfilter/buffersrc.h>
#include <libavformat/avformat.h>
#include <libavutil/avutil.h>
#include <libavutil/channel_layout.h>
#include <libavutil/dict.h>
#include <libavutil/display.h>
#include <libavutil/fifo.h>
#include <libavutil/hwcontext.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define ADDR(p) ((jlong)(intptr_t)(p))
#define PTR(a) ((void *)(intptr_t)(a))
#define PKG "de/lanteno/ffmpeg/jni/"
#define JN(cls, name) Java_de_lanteno_ffmpeg_jni_##cls##_##name

static JavaVM *jvm;
static jfieldID fid_peer;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_8;
}

/* The address a NativeObject (struct, pointer) holds; 0 for null. */
static void *peer(JNIEnv *env, jobject o) {
    if (o == NULL) return NULL;
    if (fid_peer == NULL) {
        jclass c = (*env)->FindClass(env, "de/lanteno/jni/NativeObject");
        fid_peer = (*env)->GetFieldID(env, c, "peer", "J");
    }
    return PTR((*env)->GetLongField(env, o, fid_peer));
}

/* new Pointer<type>(addr, type), or null for a NULL address. */
static jobject pointer_of(JNIEnv *env, const void *addr, const char *ptrclass, const char *type) {
    if (addr == NULL) return NULL;
    jclass pc = (*env)->FindClass(env, ptrclass);
    jclass tc = (*env)->FindClass(env, type);
    if (pc == NULL || tc == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "(JLjava/lang/Class;)V");
    jobject p = init == NULL ? NULL : (*env)->NewObject(env, pc, init, ADDR(addr), tc);
    /* the I/O callbacks run many times inside one native call: keep the local references few */
    (*env)->DeleteLocalRef(env, pc);
    (*env)->DeleteLocalRef(env, tc);
    return p;
}
#define POINTER(addr, type) pointer_of(env, addr, "de/lanteno/jni/Pointer", type)
#define PPOINTER(addr, type) pointer_of(env, addr, "de/lanteno/jni/PPointer", type)

/* An object of a class with a (long) constructor (structs, BytePointer) viewing addr. */
static jobject view_of(JNIEnv *env, const void *addr, const char *cls) {
    if (addr == NULL) return NULL;
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    jobject o = init == NULL ? NULL : (*env)->NewObject(env, c, init, ADDR(addr));
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jstring string_of(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* The enum constant of cls whose value() is v (JNI.enumFromValue). */
static jobject enum_of(JNIEnv *env, const char *cls, int v) {
    jclass jni = (*env)->FindClass(env, "de/lanteno/jni/JNI");
    jclass c = (*env)->FindClass(env, cls);
    if (jni == NULL || c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, jni, "enumFromValue", "(ILjava/lang/Class;)Ljava/lang/Enum;");
    jobject e = m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, jni, m, (jint)v, c);
    (*env)->DeleteLocalRef(env, jni);
    (*env)->DeleteLocalRef(env, c);
    return e;
}

/* value() of an IntEnum constant. */
static int enum_value(JNIEnv *env, jobject e) {
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, c, "value", "()I");
    int v = (*env)->CallIntMethod(env, e, m);
    (*env)->DeleteLocalRef(env, c);
    return (*env)->ExceptionCheck(env) ? INT_MIN : v;
}

/* Copies a Java string into a C string (free with release_utf). */
#define UTF(js) ((js) == NULL ? NULL : (*env)->GetStringUTFChars(env, js, NULL))
#define RELEASE_UTF(js, s) do { if (s != NULL) (*env)->ReleaseStringUTFChars(env, js, s); } while (0)

/* ---- enum values: the constant named like the Java enum constant, from the headers ---- */

struct named { const char *name; int value; };
#define N(x) { #x, x },
static const struct named ENUMS[] = {
    N(AVMEDIA_TYPE_UNKNOWN) N(AVMEDIA_TYPE_VIDEO) N(AVMEDIA_TYPE_AUDIO) N(AVMEDIA_TYPE_DATA)
    N(AVMEDIA_TYPE_SUBTITLE) N(AVMEDIA_TYPE_ATTACHMENT) N(AVMEDIA_TYPE_NB)
    N(AV_CODEC_ID_NONE) N(AV_CODEC_ID_MJPEG) N(AV_CODEC_ID_RAWVIDEO) N(AV_CODEC_ID_H264)
    N(AV_CODEC_ID_V210) N(AV_CODEC_ID_PRORES) N(AV_CODEC_ID_HEVC)
    N(AV_CODEC_ID_PCM_S16LE) N(AV_CODEC_ID_PCM_S16BE) N(AV_CODEC_ID_PCM_S24LE) N(AV_CODEC_ID_PCM_S24BE)
    N(AV_CODEC_ID_PCM_S32LE) N(AV_CODEC_ID_PCM_F32LE) N(AV_CODEC_ID_AAC) N(AV_CODEC_ID_MP3) N(AV_CODEC_ID_AC3)
    N(AV_CODEC_ID_MPEG4) N(AV_CODEC_ID_FLV1) N(AV_CODEC_ID_WMV2) N(AV_CODEC_ID_MP2) N(AV_CODEC_ID_WMAV2)
    N(AV_CODEC_ID_MPEG1VIDEO) N(AV_CODEC_ID_MPEG2VIDEO) N(AV_CODEC_ID_MJPEGB)
    N(AV_CODEC_ID_MSMPEG4V1) N(AV_CODEC_ID_MSMPEG4V2) N(AV_CODEC_ID_MSMPEG4V3)
    N(AV_CODEC_ID_WMV1) N(AV_CODEC_ID_SVQ3) N(AV_CODEC_ID_DVVIDEO)
    N(AV_CODEC_ID_FFV1) N(AV_CODEC_ID_QTRLE) N(AV_CODEC_ID_PNG)
    N(AV_CODEC_ID_VC1) N(AV_CODEC_ID_WMV3) N(AV_CODEC_ID_FRAPS)
    N(AV_CODEC_ID_BMP) N(AV_CODEC_ID_JPEG2000) N(AV_CODEC_ID_TARGA)
    N(AV_CODEC_ID_TIFF) N(AV_CODEC_ID_GIF) N(AV_CODEC_ID_DNXHD)
    N(AV_CODEC_ID_DPX) N(AV_CODEC_ID_VP8) N(AV_CODEC_ID_CLLC)
    N(AV_CODEC_ID_VP9) N(AV_CODEC_ID_AIC) N(AV_CODEC_ID_WEBP)
    N(AV_CODEC_ID_HQX) N(AV_CODEC_ID_HQ_HQA) N(AV_CODEC_ID_HAP)
    N(AV_CODEC_ID_CFHD) N(AV_CODEC_ID_PCM_U16LE) N(AV_CODEC_ID_PCM_U16BE)
    N(AV_CODEC_ID_PCM_S8) N(AV_CODEC_ID_PCM_U8) N(AV_CODEC_ID_PCM_MULAW)
    N(AV_CODEC_ID_PCM_ALAW) N(AV_CODEC_ID_PCM_S32BE) N(AV_CODEC_ID_PCM_U32LE)
    N(AV_CODEC_ID_PCM_U32BE) N(AV_CODEC_ID_PCM_U24LE) N(AV_CODEC_ID_PCM_U24BE)
    N(AV_CODEC_ID_PCM_S24DAUD) N(AV_CODEC_ID_PCM_S16LE_PLANAR) N(AV_CODEC_ID_PCM_DVD)
    N(AV_CODEC_ID_PCM_F32BE) N(AV_CODEC_ID_PCM_F64BE) N(AV_CODEC_ID_PCM_F64LE)
    N(AV_CODEC_ID_PCM_BLURAY) N(AV_CODEC_ID_ADPCM_IMA_QT) N(AV_CODEC_ID_ADPCM_IMA_WAV)
    N(AV_CODEC_ID_ADPCM_MS) N(AV_CODEC_ID_DTS) N(AV_CODEC_ID_VORBIS)
    N(AV_CODEC_ID_WMAV1) N(AV_CODEC_ID_FLAC) N(AV_CODEC_ID_ALAC)
    N(AV_CODEC_ID_WMAVOICE) N(AV_CODEC_ID_WMAPRO) N(AV_CODEC_ID_WMALOSSLESS)
    N(AV_CODEC_ID_MP1) N(AV_CODEC_ID_TRUEHD) N(AV_CODEC_ID_OPUS)
    N(AV_CODEC_ID_MOV_TEXT) N(AV_CODEC_ID_HDMV_PGS_SUBTITLE) N(AV_CODEC_ID_SUBRIP)
    N(AV_CODEC_ID_ASS) N(AV_CODEC_ID_H263) N(AV_CODEC_ID_THEORA)
    N(AV_CODEC_ID_VP6) N(AV_CODEC_ID_DIRAC) N(AV_CODEC_ID_UTVIDEO)
    N(AV_CODEC_ID_SHEERVIDEO) N(AV_CODEC_ID_AV1) N(AV_CODEC_ID_AMR_NB)
    N(AV_CODEC_ID_EAC3) N(AV_CODEC_ID_DVD_SUBTITLE) N(AV_CODEC_ID_DVB_SUBTITLE)
    N(AV_CODEC_ID_SRT)
    N(AV_PIX_FMT_NONE) N(AV_PIX_FMT_YUV420P) N(AV_PIX_FMT_YUYV422) N(AV_PIX_FMT_RGB24) N(AV_PIX_FMT_BGR24)
    N(AV_PIX_FMT_YUV422P) N(AV_PIX_FMT_YUV444P) N(AV_PIX_FMT_YUV410P) N(AV_PIX_FMT_YUV411P) N(AV_PIX_FMT_GRAY8)
    N(AV_PIX_FMT_MONOWHITE) N(AV_PIX_FMT_MONOBLACK) N(AV_PIX_FMT_PAL8) N(AV_PIX_FMT_YUVJ420P) N(AV_PIX_FMT_YUVJ422P)
    N(AV_PIX_FMT_YUVJ444P) N(AV_PIX_FMT_UYVY422) N(AV_PIX_FMT_UYYVYY411) N(AV_PIX_FMT_BGR8) N(AV_PIX_FMT_BGR4)
    N(AV_PIX_FMT_BGR4_BYTE) N(AV_PIX_FMT_RGB8) N(AV_PIX_FMT_RGB4) N(AV_PIX_FMT_RGB4_BYTE) N(AV_PIX_FMT_NV12)
    N(AV_PIX_FMT_NV21) N(AV_PIX_FMT_ARGB) N(AV_PIX_FMT_RGBA) N(AV_PIX_FMT_ABGR) N(AV_PIX_FMT_BGRA)
    N(AV_PIX_FMT_GRAY16BE) N(AV_PIX_FMT_GRAY16LE) N(AV_PIX_FMT_YUV440P) N(AV_PIX_FMT_YUVJ440P) N(AV_PIX_FMT_YUVA420P)
    N(AV_PIX_FMT_RGB48BE) N(AV_PIX_FMT_RGB48LE) N(AV_PIX_FMT_RGB565BE) N(AV_PIX_FMT_RGB565LE) N(AV_PIX_FMT_RGB555BE)
    N(AV_PIX_FMT_RGB555LE) N(AV_PIX_FMT_BGR565BE) N(AV_PIX_FMT_BGR565LE) N(AV_PIX_FMT_BGR555BE) N(AV_PIX_FMT_BGR555LE)
    N(AV_PIX_FMT_VAAPI) N(AV_PIX_FMT_YUV420P16LE) N(AV_PIX_FMT_YUV420P16BE) N(AV_PIX_FMT_YUV422P16LE) N(AV_PIX_FMT_YUV422P16BE)
    N(AV_PIX_FMT_YUV444P16LE) N(AV_PIX_FMT_YUV444P16BE) N(AV_PIX_FMT_DXVA2_VLD) N(AV_PIX_FMT_RGB444LE) N(AV_PIX_FMT_RGB444BE)
    N(AV_PIX_FMT_BGR444LE) N(AV_PIX_FMT_BGR444BE) N(AV_PIX_FMT_YA8) N(AV_PIX_FMT_Y400A) N(AV_PIX_FMT_GRAY8A)
    N(AV_PIX_FMT_BGR48BE) N(AV_PIX_FMT_BGR48LE) N(AV_PIX_FMT_YUV420P9BE) N(AV_PIX_FMT_YUV420P9LE) N(AV_PIX_FMT_YUV420P10BE)
    N(AV_PIX_FMT_YUV420P10LE) N(AV_PIX_FMT_YUV422P10BE) N(AV_PIX_FMT_YUV422P10LE) N(AV_PIX_FMT_YUV444P9BE) N(AV_PIX_FMT_YUV444P9LE)
    N(AV_PIX_FMT_YUV444P10BE) N(AV_PIX_FMT_YUV444P10LE) N(AV_PIX_FMT_YUV422P9BE) N(AV_PIX_FMT_YUV422P9LE) N(AV_PIX_FMT_GBRP)
    N(AV_PIX_FMT_GBR24P) N(AV_PIX_FMT_GBRP9BE) N(AV_PIX_FMT_GBRP9LE) N(AV_PIX_FMT_GBRP10BE) N(AV_PIX_FMT_GBRP10LE)
    N(AV_PIX_FMT_GBRP16BE) N(AV_PIX_FMT_GBRP16LE) N(AV_PIX_FMT_YUVA422P) N(AV_PIX_FMT_YUVA444P) N(AV_PIX_FMT_YUVA420P9BE)
    N(AV_PIX_FMT_YUVA420P9LE) N(AV_PIX_FMT_YUVA422P9BE) N(AV_PIX_FMT_YUVA422P9LE) N(AV_PIX_FMT_YUVA444P9BE) N(AV_PIX_FMT_YUVA444P9LE)
    N(AV_PIX_FMT_YUVA420P10BE) N(AV_PIX_FMT_YUVA420P10LE) N(AV_PIX_FMT_YUVA422P10BE) N(AV_PIX_FMT_YUVA422P10LE) N(AV_PIX_FMT_YUVA444P10BE)
    N(AV_PIX_FMT_YUVA444P10LE) N(AV_PIX_FMT_YUVA420P16BE) N(AV_PIX_FMT_YUVA420P16LE) N(AV_PIX_FMT_YUVA422P16BE) N(AV_PIX_FMT_YUVA422P16LE)
    N(AV_PIX_FMT_YUVA444P16BE) N(AV_PIX_FMT_YUVA444P16LE) N(AV_PIX_FMT_VDPAU) N(AV_PIX_FMT_XYZ12LE) N(AV_PIX_FMT_XYZ12BE)
    N(AV_PIX_FMT_NV16) N(AV_PIX_FMT_NV20LE) N(AV_PIX_FMT_NV20BE) N(AV_PIX_FMT_RGBA64BE) N(AV_PIX_FMT_RGBA64LE)
    N(AV_PIX_FMT_BGRA64BE) N(AV_PIX_FMT_BGRA64LE) N(AV_PIX_FMT_YVYU422) N(AV_PIX_FMT_YA16BE) N(AV_PIX_FMT_YA16LE)
    N(AV_PIX_FMT_GBRAP) N(AV_PIX_FMT_GBRAP16BE) N(AV_PIX_FMT_GBRAP16LE) N(AV_PIX_FMT_QSV) N(AV_PIX_FMT_MMAL)
    N(AV_PIX_FMT_D3D11VA_VLD) N(AV_PIX_FMT_CUDA) N(AV_PIX_FMT_0RGB) N(AV_PIX_FMT_RGB0) N(AV_PIX_FMT_0BGR)
    N(AV_PIX_FMT_BGR0) N(AV_PIX_FMT_YUV420P12BE) N(AV_PIX_FMT_YUV420P12LE) N(AV_PIX_FMT_YUV420P14BE) N(AV_PIX_FMT_YUV420P14LE)
    N(AV_PIX_FMT_YUV422P12BE) N(AV_PIX_FMT_YUV422P12LE) N(AV_PIX_FMT_YUV422P14BE) N(AV_PIX_FMT_YUV422P14LE) N(AV_PIX_FMT_YUV444P12BE)
    N(AV_PIX_FMT_YUV444P12LE) N(AV_PIX_FMT_YUV444P14BE) N(AV_PIX_FMT_YUV444P14LE) N(AV_PIX_FMT_GBRP12BE) N(AV_PIX_FMT_GBRP12LE)
    N(AV_PIX_FMT_GBRP14BE) N(AV_PIX_FMT_GBRP14LE) N(AV_PIX_FMT_YUVJ411P) N(AV_PIX_FMT_BAYER_BGGR8) N(AV_PIX_FMT_BAYER_RGGB8)
    N(AV_PIX_FMT_BAYER_GBRG8) N(AV_PIX_FMT_BAYER_GRBG8) N(AV_PIX_FMT_BAYER_BGGR16LE) N(AV_PIX_FMT_BAYER_BGGR16BE) N(AV_PIX_FMT_BAYER_RGGB16LE)
    N(AV_PIX_FMT_BAYER_RGGB16BE) N(AV_PIX_FMT_BAYER_GBRG16LE) N(AV_PIX_FMT_BAYER_GBRG16BE) N(AV_PIX_FMT_BAYER_GRBG16LE) N(AV_PIX_FMT_BAYER_GRBG16BE)
#if LIBAVUTIL_VERSION_MAJOR < 58 /* removed in FFmpeg 6 */
    N(AV_PIX_FMT_XVMC)
#endif
    N(AV_PIX_FMT_YUV440P10LE) N(AV_PIX_FMT_YUV440P10BE) N(AV_PIX_FMT_YUV440P12LE) N(AV_PIX_FMT_YUV440P12BE)
    N(AV_PIX_FMT_AYUV64LE) N(AV_PIX_FMT_AYUV64BE) N(AV_PIX_FMT_VIDEOTOOLBOX) N(AV_PIX_FMT_NB)
    N(AVCOL_RANGE_UNSPECIFIED) N(AVCOL_RANGE_MPEG) N(AVCOL_RANGE_JPEG) N(AVCOL_RANGE_NB)
    N(AVCOL_PRI_RESERVED0) N(AVCOL_PRI_BT709) N(AVCOL_PRI_UNSPECIFIED) N(AVCOL_PRI_RESERVED) N(AVCOL_PRI_BT470M)
    N(AVCOL_PRI_BT470BG) N(AVCOL_PRI_SMPTE170M) N(AVCOL_PRI_SMPTE240M) N(AVCOL_PRI_FILM) N(AVCOL_PRI_BT2020)
    N(AVCOL_PRI_SMPTE428) N(AVCOL_PRI_SMPTEST428_1) N(AVCOL_PRI_SMPTE431) N(AVCOL_PRI_SMPTE432) N(AVCOL_PRI_JEDEC_P22)
    N(AVCOL_PRI_NB)
    N(AVCOL_TRC_RESERVED0) N(AVCOL_TRC_BT709) N(AVCOL_TRC_UNSPECIFIED) N(AVCOL_TRC_RESERVED) N(AVCOL_TRC_GAMMA22)
    N(AVCOL_TRC_GAMMA28) N(AVCOL_TRC_SMPTE170M) N(AVCOL_TRC_SMPTE240M) N(AVCOL_TRC_LINEAR) N(AVCOL_TRC_LOG)
    N(AVCOL_TRC_LOG_SQRT) N(AVCOL_TRC_IEC61966_2_4) N(AVCOL_TRC_BT1361_ECG) N(AVCOL_TRC_IEC61966_2_1) N(AVCOL_TRC_BT2020_10)
    N(AVCOL_TRC_BT2020_12) N(AVCOL_TRC_SMPTE2084) N(AVCOL_TRC_SMPTEST2084) N(AVCOL_TRC_SMPTE428) N(AVCOL_TRC_SMPTEST428_1)
    N(AVCOL_TRC_ARIB_STD_B67) N(AVCOL_TRC_NB)
    N(AVCOL_SPC_RGB) N(AVCOL_SPC_BT709) N(AVCOL_SPC_UNSPECIFIED) N(AVCOL_SPC_RESERVED) N(AVCOL_SPC_FCC)
    N(AVCOL_SPC_BT470BG) N(AVCOL_SPC_SMPTE170M) N(AVCOL_SPC_SMPTE240M) N(AVCOL_SPC_YCOCG) N(AVCOL_SPC_BT2020_NCL)
    N(AVCOL_SPC_BT2020_CL)
    N(AVCHROMA_LOC_UNSPECIFIED) N(AVCHROMA_LOC_LEFT) N(AVCHROMA_LOC_CENTER) N(AVCHROMA_LOC_TOPLEFT) N(AVCHROMA_LOC_TOP)
    N(AVCHROMA_LOC_BOTTOMLEFT) N(AVCHROMA_LOC_BOTTOM)
    N(AV_FIELD_UNKNOWN) N(AV_FIELD_PROGRESSIVE) N(AV_FIELD_TT) N(AV_FIELD_BB) N(AV_FIELD_TB) N(AV_FIELD_BT)
    N(AV_SAMPLE_FMT_NONE) N(AV_SAMPLE_FMT_U8) N(AV_SAMPLE_FMT_S16) N(AV_SAMPLE_FMT_S32) N(AV_SAMPLE_FMT_FLT)
    N(AV_SAMPLE_FMT_DBL) N(AV_SAMPLE_FMT_U8P) N(AV_SAMPLE_FMT_S16P) N(AV_SAMPLE_FMT_S32P) N(AV_SAMPLE_FMT_FLTP)
    N(AV_SAMPLE_FMT_DBLP) N(AV_SAMPLE_FMT_S64) N(AV_SAMPLE_FMT_S64P) N(AV_SAMPLE_FMT_NB)
    N(AV_PICTURE_TYPE_NONE) N(AV_PICTURE_TYPE_I) N(AV_PICTURE_TYPE_P) N(AV_PICTURE_TYPE_B) N(AV_PICTURE_TYPE_S)
    N(AV_PICTURE_TYPE_SI) N(AV_PICTURE_TYPE_SP) N(AV_PICTURE_TYPE_BI)
    N(AV_CHANNEL_ORDER_UNSPEC) N(AV_CHANNEL_ORDER_NATIVE) N(AV_CHANNEL_ORDER_CUSTOM) N(AV_CHANNEL_ORDER_AMBISONIC)
    N(AVDISCARD_NONE) N(AVDISCARD_DEFAULT) N(AVDISCARD_NONREF) N(AVDISCARD_BIDIR) N(AVDISCARD_NONKEY) N(AVDISCARD_ALL)
    N(FF_PROFILE_UNKNOWN) N(FF_PROFILE_RESERVED) N(FF_PROFILE_H264_CONSTRAINED) N(FF_PROFILE_H264_INTRA)
    N(FF_PROFILE_H264_BASELINE) N(FF_PROFILE_H264_CONSTRAINED_BASELINE) N(FF_PROFILE_H264_MAIN) N(FF_PROFILE_H264_EXTENDED)
    N(FF_PROFILE_H264_HIGH) N(FF_PROFILE_H264_HIGH_10) N(FF_PROFILE_H264_HIGH_10_INTRA) N(FF_PROFILE_H264_HIGH_422)
    N(FF_PROFILE_H264_HIGH_422_INTRA) N(FF_PROFILE_H264_HIGH_444) N(FF_PROFILE_H264_HIGH_444_PREDICTIVE)
    N(FF_PROFILE_H264_HIGH_444_INTRA) N(FF_PROFILE_H264_CAVLC_444) N(FF_PROFILE_HEVC_MAIN) N(FF_PROFILE_HEVC_MAIN_10)
    N(FF_PROFILE_HEVC_MAIN_STILL_PICTURE) N(FF_PROFILE_HEVC_REXT) N(FF_PROFILE_PRORES_PROXY) N(FF_PROFILE_PRORES_LT)
    N(FF_PROFILE_PRORES_STANDARD) N(FF_PROFILE_PRORES_HQ) N(FF_PROFILE_PRORES_4444) N(FF_PROFILE_PRORES_XQ)
    N(AV_PKT_DATA_PALETTE) N(AV_PKT_DATA_NEW_EXTRADATA) N(AV_PKT_DATA_PARAM_CHANGE) N(AV_PKT_DATA_H263_MB_INFO)
    N(AV_PKT_DATA_REPLAYGAIN) N(AV_PKT_DATA_DISPLAYMATRIX) N(AV_PKT_DATA_STEREO3D) N(AV_PKT_DATA_AUDIO_SERVICE_TYPE)
    N(AV_PKT_DATA_QUALITY_STATS) N(AV_PKT_DATA_FALLBACK_TRACK) N(AV_PKT_DATA_CPB_PROPERTIES) N(AV_PKT_DATA_SKIP_SAMPLES)
    N(AV_PKT_DATA_JP_DUALMONO) N(AV_PKT_DATA_STRINGS_METADATA) N(AV_PKT_DATA_SUBTITLE_POSITION) N(AV_PKT_DATA_MATROSKA_BLOCKADDITIONAL)
    N(AV_PKT_DATA_WEBVTT_IDENTIFIER) N(AV_PKT_DATA_WEBVTT_SETTINGS) N(AV_PKT_DATA_METADATA_UPDATE) N(AV_PKT_DATA_MPEGTS_STREAM_ID)
    N(AV_PKT_DATA_MASTERING_DISPLAY_METADATA)
};

/* The header value of the enum constant's name; INT_MIN (matches nothing) for a constant the
 * linked FFmpeg does not define (e.g. AV_PIX_FMT_VAAPI_VLD, removed in FFmpeg 5). */
static jint named_value(JNIEnv *env, jobject e) {
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, c, "name", "()Ljava/lang/String;");
    jstring js = (jstring)(*env)->CallObjectMethod(env, e, m);
    if ((*env)->ExceptionCheck(env)) return INT_MIN;
    const char *n = UTF(js);
    jint v = INT_MIN;
    for (size_t i = 0; n != NULL && i < sizeof(ENUMS) / sizeof(ENUMS[0]); i++) {
        if (strcmp(ENUMS[i].name, n) == 0) { v = ENUMS[i].value; break; }
    }
    RELEASE_UTF(js, n);
    return v;
}
/* A codec id that AVCodecID names (one of the AV_CODEC_ID_ entries above); AV_CODEC_ID_NONE for any other,
 * as the program's readers take a codec they do not name. */
static int named_codec_id(int id) {
    for (size_t i = 0; i < sizeof(ENUMS) / sizeof(ENUMS[0]); i++) {
        if (ENUMS[i].value == id && strncmp(ENUMS[i].name, "AV_CODEC_ID_", 12) == 0) return id;
    }
    return AV_CODEC_ID_NONE;
}
#define ENUM_VALUE(cls) JNIEXPORT jint JNICALL JN(cls, value)(JNIEnv *env, jobject self) { return named_value(env, self); }
ENUM_VALUE(avutil_AVMediaType)
ENUM_VALUE(avcodec_AVCodecID)
ENUM_VALUE(avcodec_FFProfile)
ENUM_VALUE(avcodec_AVPacketSideDataType)
ENUM_VALUE(avutil_AVPixelFormat)
ENUM_VALUE(avutil_AVColorRange)
ENUM_VALUE(avutil_AVColorPrimaries)
ENUM_VALUE(avutil_AVColorTransferCharacteristic)
ENUM_VALUE(avutil_AVColorSpace)
ENUM_VALUE(avutil_AVChromaLocation)
ENUM_VALUE(avcodec_AVFieldOrder)
ENUM_VALUE(avutil_AVSampleFormat)
ENUM_VALUE(avutil_AVPictureType)
ENUM_VALUE(avutil_AVChannelOrder)
ENUM_VALUE(avcodec_AVDiscard)

/* ---- constants (static, no arguments) ---- */

#define CONST_INT(cls, jname, expr) JNIEXPORT jint JNICALL JN(cls, jname)(JNIEnv *env, jclass c) { return (jint)(expr); }
#define SIZEOF(cls, T) JNIEXPORT jlong JNICALL JN(cls, SIZEOF)(JNIEnv *env, jclass c) { return (jlong)sizeof(T); }

SIZEOF(avformat_AVFormatContext, AVFormatContext)
SIZEOF(avformat_AVIOContext, AVIOContext)
SIZEOF(avformat_AVStream, AVStream)
SIZEOF(avformat_AVInputFormat, AVInputFormat)
SIZEOF(avformat_AVOutputFormat, AVOutputFormat)
SIZEOF(avformat_AVIndexEntry, AVIndexEntry)
SIZEOF(avcodec_AVCodecHWConfig, AVCodecHWConfig)
SIZEOF(avutil_AVHWFramesConstraints, AVHWFramesConstraints)
SIZEOF(avcodec_AVCodec, AVCodec)
SIZEOF(avcodec_AVCodecContext, AVCodecContext)
SIZEOF(avcodec_AVCodecParameters, AVCodecParameters)
SIZEOF(avcodec_AVPacket, AVPacket)
SIZEOF(avcodec_AVPacketSideData, AVPacketSideData)
SIZEOF(avutil_AVFrame, AVFrame)
SIZEOF(avutil_AVDictionaryEntry, AVDictionaryEntry)
SIZEOF(avutil_AVBufferRef, AVBufferRef)
SIZEOF(avutil_AVChannelLayout, AVChannelLayout)
SIZEOF(avutil_AVRational, AVRational)

CONST_INT(avformat_AVFormatContext, AVFMT_1GLOBALHEADER, AVFMT_GLOBALHEADER)
CONST_INT(avformat_AVFormatLib, AVSEEK_1SIZE, AVSEEK_SIZE)
CONST_INT(avformat_AVFormatLib, AVSEEK_1FORCE, AVSEEK_FORCE)
JNIEXPORT jstring JNICALL JN(avformat_AVFormatLib, LIBAVFORMAT_1IDENT)(JNIEnv *env, jclass c) {
    return string_of(env, LIBAVFORMAT_IDENT);
}

CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1CAP_1DR1, AV_CODEC_CAP_DR1)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1CAP_1DELAY, AV_CODEC_CAP_DELAY)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1CAP_1FRAME_1THREADS, AV_CODEC_CAP_FRAME_THREADS)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1CAP_1SLICE_1THREADS, AV_CODEC_CAP_SLICE_THREADS)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1CAP_1OTHER_1THREADS, AV_CODEC_CAP_OTHER_THREADS)
CONST_INT(avcodec_AVCodecLib, AV_1INPUT_1BUFFER_1PADDING_1SIZE, AV_INPUT_BUFFER_PADDING_SIZE)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1HW_1CONFIG_1METHOD_1HW_1DEVICE_1CTX, AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1HW_1CONFIG_1METHOD_1HW_1FRAMES_1CTX, AV_CODEC_HW_CONFIG_METHOD_HW_FRAMES_CTX)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1HW_1CONFIG_1METHOD_1INTERNAL, AV_CODEC_HW_CONFIG_METHOD_INTERNAL)
CONST_INT(avcodec_AVCodecLib, AV_1CODEC_1HW_1CONFIG_1METHOD_1AD_1HOC, AV_CODEC_HW_CONFIG_METHOD_AD_HOC)

/* FFmpeg before 6.1 names the unknown level FF_LEVEL_UNKNOWN. */
#ifndef AV_LEVEL_UNKNOWN
#define AV_LEVEL_UNKNOWN FF_LEVEL_UNKNOWN
#endif
CONST_INT(avcodec_AVCodecContext, AV_1LEVEL_1UNKNOWN, AV_LEVEL_UNKNOWN)
CONST_INT(avcodec_AVCodecContext, FF_1COMPLIANCE_1VERY_1STRICT, FF_COMPLIANCE_VERY_STRICT)
CONST_INT(avcodec_AVCodecContext, FF_1COMPLIANCE_1STRICT, FF_COMPLIANCE_STRICT)
CONST_INT(avcodec_AVCodecContext, FF_1COMPLIANCE_1NORMAL, FF_COMPLIANCE_NORMAL)
CONST_INT(avcodec_AVCodecContext, FF_1COMPLIANCE_1UNOFFICIAL, FF_COMPLIANCE_UNOFFICIAL)
CONST_INT(avcodec_AVCodecContext, FF_1COMPLIANCE_1EXPERIMENTAL, FF_COMPLIANCE_EXPERIMENTAL)
CONST_INT(avcodec_AVCodecContext, FF_1BUG_1QPEL_1CHROMA, FF_BUG_QPEL_CHROMA)
CONST_INT(avcodec_AVCodecContext, FF_1BUG_1STD_1QPEL, FF_BUG_STD_QPEL)
CONST_INT(avcodec_AVCodecContext, FF_1BUG_1QPEL_1CHROMA2, FF_BUG_QPEL_CHROMA2)
CONST_INT(avcodec_AVCodecContext, FF_1EC_1GUESS_1MVS, FF_EC_GUESS_MVS)
CONST_INT(avcodec_AVCodecContext, FF_1EC_1DEBLOCK, FF_EC_DEBLOCK)
CONST_INT(avcodec_AVCodecContext, AV_1CODEC_1FLAG_1GLOBAL_1HEADER, AV_CODEC_FLAG_GLOBAL_HEADER)
CONST_INT(avcodec_AVCodecContext, AV_1CODEC_1FLAG_1INTERLACED_1DCT, AV_CODEC_FLAG_INTERLACED_DCT)
CONST_INT(avcodec_AVCodecContext, AV_1CODEC_1FLAG_1INTERLACED_1ME, AV_CODEC_FLAG_INTERLACED_ME)
CONST_INT(avcodec_AVPacket, AV_1PKT_1FLAG_1KEY, AV_PKT_FLAG_KEY)
CONST_INT(avcodec_AVPacket, AV_1PKT_1FLAG_1CORRUPT, AV_PKT_FLAG_CORRUPT)

/* FFmpeg before 6.1 keeps key_frame, interlaced_frame and top_field_first as fields of their own;
 * AVFrame.flags() then shows them as the bits that 6.1's headers give them. */
#ifndef AV_FRAME_FLAG_KEY
#define FRAME_FLAG_FIELDS 1
#define AV_FRAME_FLAG_KEY (1 << 1)
#define AV_FRAME_FLAG_INTERLACED (1 << 3)
#define AV_FRAME_FLAG_TOP_FIELD_FIRST (1 << 4)
#endif
CONST_INT(avutil_AVFrame, AV_1NUM_1DATA_1POINTERS, AV_NUM_DATA_POINTERS)
CONST_INT(avutil_AVFrame, AV_1FRAME_1FLAG_1KEY, AV_FRAME_FLAG_KEY)
CONST_INT(avutil_AVFrame, AV_1FRAME_1FLAG_1INTERLACED, AV_FRAME_FLAG_INTERLACED)
CONST_INT(avutil_AVFrame, AV_1FRAME_1FLAG_1TOP_1FIELD_1FIRST, AV_FRAME_FLAG_TOP_FIELD_FIRST)

CONST_INT(avutil_AVUtilLib, AV_1OPT_1SEARCH_1CHILDREN, AV_OPT_SEARCH_CHILDREN)
CONST_INT(avutil_AVUtilLib, AV_1DICT_1IGNORE_1SUFFIX, AV_DICT_IGNORE_SUFFIX)
JNIEXPORT jlong JNICALL JN(avutil_AVUtilLib, AV_1NOPTS_1VALUE)(JNIEnv *env, jclass c) { return (jlong)AV_NOPTS_VALUE; }
CONST_INT(avutil_AVUtilLib, AV_1LOG_1QUIET, AV_LOG_QUIET)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1PANIC, AV_LOG_PANIC)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1FATAL, AV_LOG_FATAL)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1ERROR, AV_LOG_ERROR)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1WARNING, AV_LOG_WARNING)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1INFO, AV_LOG_INFO)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1VERBOSE, AV_LOG_VERBOSE)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1DEBUG, AV_LOG_DEBUG)
CONST_INT(avutil_AVUtilLib, AV_1LOG_1TRACE, AV_LOG_TRACE)
CONST_INT(avutil_AVUtilLib, AVERROR_1EAGAIN, AVERROR(EAGAIN))
CONST_INT(avutil_AVUtilLib, AVERROR_1ENOMEM, AVERROR(ENOMEM))
CONST_INT(avutil_AVUtilLib, AVERROR_1UNKNOWN, AVERROR_UNKNOWN)
CONST_INT(avutil_AVUtilLib, AVERROR_1EOF, AVERROR_EOF)

/* ---- licence and configuration of the linked libraries ---- */

JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1license)(JNIEnv *env, jclass c) {
    return view_of(env, avcodec_license(), "de/lanteno/jni/BytePointer");
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1configuration)(JNIEnv *env, jclass c) {
    return view_of(env, avcodec_configuration(), "de/lanteno/jni/BytePointer");
}
JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, avformat_1license)(JNIEnv *env, jclass c) {
    return view_of(env, avformat_license(), "de/lanteno/jni/BytePointer");
}
JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, avformat_1configuration)(JNIEnv *env, jclass c) {
    return view_of(env, avformat_configuration(), "de/lanteno/jni/BytePointer");
}

/* ---- field accessors: read (and where the jobs write, write) the named field through the peer ---- */

#define SELF(T) ((T *)peer(env, self))
#define GET_INT(cls, T, jname, f) JNIEXPORT jint JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return (jint)SELF(T)->f; }
#define GET_LONG(cls, T, jname, f) JNIEXPORT jlong JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return (jlong)SELF(T)->f; }
#define GET_STR(cls, T, jname, f) JNIEXPORT jstring JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return string_of(env, SELF(T)->f); }
#define GET_PTR(cls, T, jname, f, type) JNIEXPORT jobject JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return POINTER(SELF(T)->f, type); }
#define GET_ENUM(cls, T, jname, f, type) JNIEXPORT jobject JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return enum_of(env, PKG type, SELF(T)->f); }
#define GET_CODEC_ID(cls, T, jname, f) JNIEXPORT jobject JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return enum_of(env, PKG "avcodec/AVCodecID", named_codec_id(SELF(T)->f)); }
#define GET_RATIONAL(cls, T, jname, f) JNIEXPORT jobject JNICALL JN(cls, jname##__)(JNIEnv *env, jobject self) { return view_of(env, &SELF(T)->f, PKG "avutil/AVRational"); }
#define SET_INT(cls, T, jname, f) JNIEXPORT void JNICALL JN(cls, jname##__I)(JNIEnv *env, jobject self, jint v) { SELF(T)->f = v; }
#define SET_LONG(cls, T, jname, f) JNIEXPORT void JNICALL JN(cls, jname##__J)(JNIEnv *env, jobject self, jlong v) { SELF(T)->f = v; }
#define SET_ENUM(cls, T, jname, f, type) JNIEXPORT void JNICALL JN(cls, jname##__Lde_lanteno_ffmpeg_jni_##type##_2)(JNIEnv *env, jobject self, jobject e) { SELF(T)->f = enum_value(env, e); }
#define SET_RATIONAL(cls, T, jname, f) JNIEXPORT void JNICALL JN(cls, jname##__Lde_lanteno_ffmpeg_jni_avutil_AVRational_2)(JNIEnv *env, jobject self, jobject r) { SELF(T)->f = *(AVRational *)peer(env, r); }

GET_INT(avutil_AVRational, AVRational, num, num)
GET_INT(avutil_AVRational, AVRational, den, den)
JNIEXPORT void JNICALL JN(avutil_AVRational, num__I)(JNIEnv *env, jobject self, jint v) { SELF(AVRational)->num = v; }
JNIEXPORT void JNICALL JN(avutil_AVRational, den__I)(JNIEnv *env, jobject self, jint v) { SELF(AVRational)->den = v; }

GET_PTR(avformat_AVFormatContext, AVFormatContext, iformat, iformat, PKG "avformat/AVInputFormat")
GET_PTR(avformat_AVFormatContext, AVFormatContext, pb, pb, PKG "avformat/AVIOContext")
JNIEXPORT void JNICALL JN(avformat_AVFormatContext, pb__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFormatContext)->pb = peer(env, p);
}
JNIEXPORT void JNICALL JN(avformat_AVFormatContext, video_1codec__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFormatContext)->video_codec = peer(env, p);
}
GET_INT(avformat_AVFormatContext, AVFormatContext, nb_1streams, nb_streams)
JNIEXPORT jobject JNICALL JN(avformat_AVFormatContext, streams__)(JNIEnv *env, jobject self) {
    return PPOINTER(SELF(AVFormatContext)->streams, PKG "avformat/AVStream");
}
GET_LONG(avformat_AVFormatContext, AVFormatContext, start_1time, start_time)
GET_LONG(avformat_AVFormatContext, AVFormatContext, duration, duration)
GET_INT(avformat_AVFormatContext, AVFormatContext, bit_1rate, bit_rate)
GET_PTR(avformat_AVFormatContext, AVFormatContext, metadata, metadata, PKG "avutil/AVDictionary")
GET_PTR(avformat_AVFormatContext, AVFormatContext, url, url, "java/lang/Byte")
GET_STR(avformat_AVInputFormat, AVInputFormat, name, name)
GET_PTR(avformat_AVIOContext, AVIOContext, buffer, buffer, "java/lang/Void")

GET_INT(avformat_AVStream, AVStream, index, index)
GET_RATIONAL(avformat_AVStream, AVStream, time_1base, time_base)
GET_LONG(avformat_AVStream, AVStream, start_1time, start_time)
GET_LONG(avformat_AVStream, AVStream, duration, duration)
GET_INT(avformat_AVStream, AVStream, disposition, disposition)
GET_INT(avformat_AVStream, AVStream, discard, discard)
SET_INT(avformat_AVStream, AVStream, discard, discard)
GET_RATIONAL(avformat_AVStream, AVStream, sample_1aspect_1ratio, sample_aspect_ratio)
GET_PTR(avformat_AVStream, AVStream, metadata, metadata, PKG "avutil/AVDictionary")
GET_RATIONAL(avformat_AVStream, AVStream, avg_1frame_1rate, avg_frame_rate)
GET_RATIONAL(avformat_AVStream, AVStream, r_1frame_1rate, r_frame_rate)
GET_PTR(avformat_AVStream, AVStream, codecpar, codecpar, PKG "avcodec/AVCodecParameters")
GET_LONG(avformat_AVIndexEntry, AVIndexEntry, pos, pos)
GET_LONG(avformat_AVIndexEntry, AVIndexEntry, timestamp, timestamp)
GET_INT(avformat_AVIndexEntry, AVIndexEntry, min_1distance, min_distance)
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, avformat_1index_1get_1entries_1count)(JNIEnv *env, jclass c, jobject st) {
    return avformat_index_get_entries_count(peer(env, st));
}
JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, avformat_1index_1get_1entry)(JNIEnv *env, jclass c, jobject st, jint idx) {
    return POINTER(avformat_index_get_entry(peer(env, st), idx), PKG "avformat/AVIndexEntry");
}

GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, codec_1type, codec_type, "avutil/AVMediaType")
GET_CODEC_ID(avcodec_AVCodecParameters, AVCodecParameters, codec_1id, codec_id)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, codecTagValue, codec_tag)
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecParameters, extradata__)(JNIEnv *env, jobject self) {
    return view_of(env, SELF(AVCodecParameters)->extradata, "de/lanteno/jni/BytePointer");
}
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, extradata_1size, extradata_size)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, format, format)
GET_LONG(avcodec_AVCodecParameters, AVCodecParameters, bit_1rate, bit_rate)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, bits_1per_1coded_1sample, bits_per_coded_sample)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, bits_1per_1raw_1sample, bits_per_raw_sample)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, profile, profile)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, level, level)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, width, width)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, height, height)
GET_RATIONAL(avcodec_AVCodecParameters, AVCodecParameters, sample_1aspect_1ratio, sample_aspect_ratio)
GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, field_1order, field_order, "avcodec/AVFieldOrder")
GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1range, color_range, "avutil/AVColorRange")
GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1primaries, color_primaries, "avutil/AVColorPrimaries")
GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1trc, color_trc, "avutil/AVColorTransferCharacteristic")
GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1space, color_space, "avutil/AVColorSpace")
GET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, chroma_1location, chroma_location, "avutil/AVChromaLocation")
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, video_1delay, video_delay)
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecParameters, ch_1layout__)(JNIEnv *env, jobject self) {
    return view_of(env, &SELF(AVCodecParameters)->ch_layout, PKG "avutil/AVChannelLayout");
}
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, sample_1rate, sample_rate)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, block_1align, block_align)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, frame_1size, frame_size)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, initial_1padding, initial_padding)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, trailing_1padding, trailing_padding)
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, seek_1preroll, seek_preroll)
/* coded_side_data came to AVCodecParameters with FFmpeg 6.1; before it such data sits on AVStream
 * (side_data), so older libraries give no codec-level side data here. */
#if LIBAVCODEC_VERSION_INT >= AV_VERSION_INT(60, 31, 100)
GET_PTR(avcodec_AVCodecParameters, AVCodecParameters, coded_1side_1data, coded_side_data, PKG "avcodec/AVPacketSideData")
GET_INT(avcodec_AVCodecParameters, AVCodecParameters, nb_1coded_1side_1data, nb_coded_side_data)
#else
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecParameters, coded_1side_1data__)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jint JNICALL JN(avcodec_AVCodecParameters, nb_1coded_1side_1data__)(JNIEnv *env, jobject self) { return 0; }
#endif

GET_ENUM(avutil_AVChannelLayout, AVChannelLayout, order, order, "avutil/AVChannelOrder")
GET_INT(avutil_AVChannelLayout, AVChannelLayout, nb_1channels, nb_channels)
GET_LONG(avutil_AVChannelLayout, AVChannelLayout, mask, u.mask)

GET_STR(avcodec_AVCodec, AVCodec, name, name)
GET_STR(avcodec_AVCodec, AVCodec, long_1name, long_name)
GET_CODEC_ID(avcodec_AVCodec, AVCodec, id, id)
GET_INT(avcodec_AVCodec, AVCodec, capabilities, capabilities)
GET_PTR(avcodec_AVCodec, AVCodec, supported_1samplerates, supported_samplerates, "java/lang/Void")
GET_PTR(avcodec_AVCodec, AVCodec, sample_1fmts, sample_fmts, "java/lang/Void")

GET_ENUM(avcodec_AVCodecContext, AVCodecContext, codec_1type, codec_type, "avutil/AVMediaType")
GET_PTR(avcodec_AVCodecContext, AVCodecContext, codec, codec, PKG "avcodec/AVCodec")
GET_CODEC_ID(avcodec_AVCodecContext, AVCodecContext, codec_1id, codec_id)
GET_INT(avcodec_AVCodecContext, AVCodecContext, bit_1rate, bit_rate)
GET_INT(avcodec_AVCodecContext, AVCodecContext, width, width)
GET_INT(avcodec_AVCodecContext, AVCodecContext, height, height)
GET_INT(avcodec_AVCodecContext, AVCodecContext, coded_1width, coded_width)
GET_INT(avcodec_AVCodecContext, AVCodecContext, coded_1height, coded_height)
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, pix_1fmt, pix_fmt, "avutil/AVPixelFormat")
GET_INT(avcodec_AVCodecContext, AVCodecContext, thread_1count, thread_count)
SET_INT(avcodec_AVCodecContext, AVCodecContext, thread_1count, thread_count)
GET_INT(avcodec_AVCodecContext, AVCodecContext, profile, profile)
GET_INT(avcodec_AVCodecContext, AVCodecContext, level, level)
GET_INT(avcodec_AVCodecContext, AVCodecContext, flags, flags)
GET_INT(avcodec_AVCodecContext, AVCodecContext, flags2, flags2)
GET_RATIONAL(avcodec_AVCodecContext, AVCodecContext, time_1base, time_base)
GET_RATIONAL(avcodec_AVCodecContext, AVCodecContext, pkt_1timebase, pkt_timebase)
JNIEXPORT void JNICALL JN(avcodec_AVCodecContext, pkt_1timebase__Lde_lanteno_ffmpeg_jni_avutil_AVRational_2)(JNIEnv *env, jobject self, jobject r) {
    SELF(AVCodecContext)->pkt_timebase = *(AVRational *)peer(env, r);
}
GET_RATIONAL(avcodec_AVCodecContext, AVCodecContext, framerate, framerate)
GET_RATIONAL(avcodec_AVCodecContext, AVCodecContext, sample_1aspect_1ratio, sample_aspect_ratio)
GET_INT(avcodec_AVCodecContext, AVCodecContext, has_1b_1frames, has_b_frames)
GET_INT(avcodec_AVCodecContext, AVCodecContext, delay, delay)
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, field_1order, field_order, "avcodec/AVFieldOrder")
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, color_1range, color_range, "avutil/AVColorRange")
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, color_1primaries, color_primaries, "avutil/AVColorPrimaries")
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, color_1trc, color_trc, "avutil/AVColorTransferCharacteristic")
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, colorspace, colorspace, "avutil/AVColorSpace")
GET_INT(avcodec_AVCodecContext, AVCodecContext, sample_1rate, sample_rate)
GET_ENUM(avcodec_AVCodecContext, AVCodecContext, sample_1fmt, sample_fmt, "avutil/AVSampleFormat")
GET_INT(avcodec_AVCodecContext, AVCodecContext, frame_1size, frame_size)
/* What an audio decoder is opened with (AudioDecoder.createCodecContext). */
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecContext, ch_1layout__)(JNIEnv *env, jobject self) {
    return view_of(env, &SELF(AVCodecContext)->ch_layout, PKG "avutil/AVChannelLayout");
}
SET_INT(avcodec_AVCodecContext, AVCodecContext, sample_1rate, sample_rate)
JNIEXPORT jint JNICALL JN(avutil_ChannelLayout, av_1channel_1layout_1from_1mask)(JNIEnv *env, jclass c, jobject layout, jlong mask) {
    return av_channel_layout_from_mask(peer(env, layout), (uint64_t)mask);
}
/* A layout known by its channel count alone (the linked FFmpeg may predate av_channel_layout_custom_init). */
JNIEXPORT jint JNICALL JN(avutil_ChannelLayout, av_1channel_1layout_1custom_1init)(JNIEnv *env, jclass c, jobject layout, jint n) {
    AVChannelLayout *l = peer(env, layout);
    av_channel_layout_uninit(l);
    l->order = AV_CHANNEL_ORDER_UNSPEC;
    l->nb_channels = n;
    return n > 0 ? 0 : AVERROR(EINVAL);
}
JNIEXPORT void JNICALL JN(avutil_ChannelLayout, av_1channel_1layout_1uninit)(JNIEnv *env, jclass c, jobject layout) {
    av_channel_layout_uninit(peer(env, layout));
}
/* An option of an FFmpeg object (AudioResampler sets the resample context's channel counts). */
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1opt_1set_1int)(JNIEnv *env, jclass c, jobject obj, jstring name, jint val, jint flags) {
    const char *n = UTF(name);
    av_opt_set_int(peer(env, obj), n, val, flags);
    RELEASE_UTF(name, n);
}
/* A string FFmpeg frees itself (a filter graph's open pad names). */
JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1strdup)(JNIEnv *env, jclass c, jstring str) {
    const char *u = UTF(str);
    jobject ret = POINTER(av_strdup(u), "java/lang/Byte");
    RELEASE_UTF(str, u);
    return ret;
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1image_1copy)(JNIEnv *env, jclass c, jobject dst, jobject dstLines,
        jobject src, jobject srcLines, jobject fmt, jint width, jint height) {
    av_image_copy(peer(env, dst), peer(env, dstLines), (const uint8_t **)peer(env, src), peer(env, srcLines),
            enum_value(env, fmt), width, height);
}
JNIEXPORT jdouble JNICALL JN(avutil_AVUtilLib, av_1display_1rotation_1get)(JNIEnv *env, jclass c, jobject matrix) {
    return av_display_rotation_get(peer(env, matrix));
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1display_1rotation_1set)(JNIEnv *env, jclass c, jobject matrix, jdouble angle) {
    av_display_rotation_set(peer(env, matrix), angle);
}
GET_INT(avcodec_AVCodecContext, AVCodecContext, initial_1padding, initial_padding)
SET_INT(avcodec_AVCodecContext, AVCodecContext, initial_1padding, initial_padding)
GET_PTR(avformat_AVFormatContext, AVFormatContext, oformat, oformat, PKG "avformat/AVOutputFormat")
GET_INT(avformat_AVFormatContext, AVFormatContext, flags, flags)
SET_INT(avformat_AVFormatContext, AVFormatContext, flags, flags)
GET_INT(avformat_AVOutputFormat, AVOutputFormat, flags, flags)
/* A binary option (the buffer sinks' lists of accepted formats, layouts and rates). */
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1opt_1set_1bin)(JNIEnv *env, jclass c, jobject obj, jstring name, jobject val, jint size, jint flags) {
    const char *n = UTF(name);
    av_opt_set_bin(peer(env, obj), n, peer(env, val), size, flags);
    RELEASE_UTF(name, n);
}
/* What an encoder is opened with (FFVideoEncoder.configure), and what it reports back. */
SET_INT(avcodec_AVCodecContext, AVCodecContext, width, width)
SET_INT(avcodec_AVCodecContext, AVCodecContext, height, height)
SET_RATIONAL(avcodec_AVCodecContext, AVCodecContext, time_1base, time_base)
SET_RATIONAL(avcodec_AVCodecContext, AVCodecContext, sample_1aspect_1ratio, sample_aspect_ratio)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, pix_1fmt, pix_fmt, avutil_AVPixelFormat)
SET_INT(avcodec_AVCodecContext, AVCodecContext, profile, profile)
GET_INT(avcodec_AVCodecContext, AVCodecContext, codecTagValue, codec_tag)
SET_INT(avcodec_AVCodecContext, AVCodecContext, codecTagValue, codec_tag)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, color_1primaries, color_primaries, avutil_AVColorPrimaries)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, color_1range, color_range, avutil_AVColorRange)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, color_1trc, color_trc, avutil_AVColorTransferCharacteristic)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, colorspace, colorspace, avutil_AVColorSpace)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, field_1order, field_order, avcodec_AVFieldOrder)
GET_INT(avcodec_AVCodecContext, AVCodecContext, strict_1std_1compliance, strict_std_compliance)
SET_INT(avcodec_AVCodecContext, AVCodecContext, strict_1std_1compliance, strict_std_compliance)
SET_INT(avcodec_AVCodecContext, AVCodecContext, flags, flags)
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecContext, extradata__)(JNIEnv *env, jobject self) {
    return view_of(env, SELF(AVCodecContext)->extradata, "de/lanteno/jni/BytePointer");
}
GET_INT(avcodec_AVCodecContext, AVCodecContext, extradata_1size, extradata_size)
/* ticks_per_frame: deprecated in FFmpeg 6.1 and gone in 8; there reads give 1 and writes do nothing. */
#if !defined(FF_API_TICKS_PER_FRAME) || FF_API_TICKS_PER_FRAME
#pragma GCC diagnostic push
#pragma GCC diagnostic ignored "-Wdeprecated-declarations"
GET_INT(avcodec_AVCodecContext, AVCodecContext, ticks_1per_1frame, ticks_per_frame)
SET_INT(avcodec_AVCodecContext, AVCodecContext, ticks_1per_1frame, ticks_per_frame)
#pragma GCC diagnostic pop
#else
JNIEXPORT jint JNICALL JN(avcodec_AVCodecContext, ticks_1per_1frame__)(JNIEnv *env, jobject self) { return 1; }
JNIEXPORT void JNICALL JN(avcodec_AVCodecContext, ticks_1per_1frame__I)(JNIEnv *env, jobject self, jint v) { }
#endif
GET_INT(avcodec_AVCodecContext, AVCodecContext, gop_1size, gop_size)
GET_INT(avcodec_AVCodecContext, AVCodecContext, max_1b_1frames, max_b_frames)
GET_INT(avcodec_AVCodecContext, AVCodecContext, keyint_1min, keyint_min)
GET_INT(avcodec_AVCodecContext, AVCodecContext, qmin, qmin)
GET_INT(avcodec_AVCodecContext, AVCodecContext, qmax, qmax)
GET_INT(avcodec_AVCodecContext, AVCodecContext, max_1qdiff, max_qdiff)
JNIEXPORT jfloat JNICALL JN(avcodec_AVCodecContext, qblur__)(JNIEnv *env, jobject self) { return SELF(AVCodecContext)->qblur; }
GET_INT(avcodec_AVCodecContext, AVCodecContext, rc_1buffer_1size, rc_buffer_size)
GET_INT(avcodec_AVCodecContext, AVCodecContext, rc_1min_1rate, rc_min_rate)
GET_INT(avcodec_AVCodecContext, AVCodecContext, rc_1max_1rate, rc_max_rate)
GET_INT(avcodec_AVCodecContext, AVCodecContext, rc_1initial_1buffer_1occupancy, rc_initial_buffer_occupancy)
GET_INT(avcodec_AVCodecContext, AVCodecContext, intra_1dc_1precision, intra_dc_precision)
GET_INT(avcodec_AVCodecContext, AVCodecContext, workaround_1bugs, workaround_bugs)
/* What an audio encoder is opened with (AudioEncoder.createContext). */
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, codec_1id, codec_id, avcodec_AVCodecID)
SET_INT(avcodec_AVCodecContext, AVCodecContext, frame_1size, frame_size)
SET_ENUM(avcodec_AVCodecContext, AVCodecContext, sample_1fmt, sample_fmt, avutil_AVSampleFormat)
GET_INT(avcodec_AVCodecContext, AVCodecContext, block_1align, block_align)
/* What a decoder is opened with (HwDecoder.createCodecContext). extradata must come from av_malloc:
 * avcodec_free_context frees it. */
SET_INT(avcodec_AVCodecContext, AVCodecContext, has_1b_1frames, has_b_frames)
SET_INT(avcodec_AVCodecContext, AVCodecContext, coded_1width, coded_width)
SET_INT(avcodec_AVCodecContext, AVCodecContext, coded_1height, coded_height)
GET_INT(avcodec_AVCodecContext, AVCodecContext, bits_1per_1coded_1sample, bits_per_coded_sample)
SET_INT(avcodec_AVCodecContext, AVCodecContext, bits_1per_1coded_1sample, bits_per_coded_sample)
JNIEXPORT void JNICALL JN(avcodec_AVCodecContext, extradata__Lde_lanteno_jni_BytePointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVCodecContext)->extradata = peer(env, p);
}
SET_INT(avcodec_AVCodecContext, AVCodecContext, extradata_1size, extradata_size)
SET_INT(avcodec_AVCodecContext, AVCodecContext, workaround_1bugs, workaround_bugs)
GET_INT(avcodec_AVCodecContext, AVCodecContext, error_1concealment, error_concealment)
SET_INT(avcodec_AVCodecContext, AVCodecContext, error_1concealment, error_concealment)
GET_PTR(avcodec_AVCodecContext, AVCodecContext, hw_1device_1ctx, hw_device_ctx, PKG "avutil/AVBufferRef")
JNIEXPORT void JNICALL JN(avcodec_AVCodecContext, hw_1device_1ctx__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVCodecContext)->hw_device_ctx = peer(env, p);
}

GET_PTR(avcodec_AVPacket, AVPacket, buf, buf, PKG "avutil/AVBufferRef")
GET_PTR(avcodec_AVPacket, AVPacket, data, data, "java/lang/Byte")
GET_INT(avcodec_AVPacket, AVPacket, size, size)
GET_LONG(avcodec_AVPacket, AVPacket, pts, pts)
GET_LONG(avcodec_AVPacket, AVPacket, dts, dts)
GET_INT(avcodec_AVPacket, AVPacket, stream_1index, stream_index)
GET_INT(avcodec_AVPacket, AVPacket, duration, duration)
GET_LONG(avcodec_AVPacket, AVPacket, pos, pos)
GET_INT(avcodec_AVPacket, AVPacket, flags, flags)
GET_INT(avcodec_AVPacket, AVPacket, side_1data_1elems, side_data_elems)
GET_PTR(avcodec_AVPacket, AVPacket, side_1data, side_data, PKG "avcodec/AVPacketSideData")
/* A packet made from a program buffer (AVPacket.allocFromMediaBuffer) for a decoder. */
JNIEXPORT void JNICALL JN(avcodec_AVPacket, buf__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVPacket)->buf = peer(env, p);
}
JNIEXPORT void JNICALL JN(avcodec_AVPacket, data__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVPacket)->data = peer(env, p);
}
SET_INT(avcodec_AVPacket, AVPacket, size, size)
SET_LONG(avcodec_AVPacket, AVPacket, pts, pts)
SET_LONG(avcodec_AVPacket, AVPacket, dts, dts)
SET_INT(avcodec_AVPacket, AVPacket, stream_1index, stream_index)
SET_INT(avcodec_AVPacket, AVPacket, duration, duration)
SET_LONG(avcodec_AVPacket, AVPacket, pos, pos)
SET_INT(avcodec_AVPacket, AVPacket, flags, flags)
GET_INT(avcodec_AVPacketSideData, AVPacketSideData, size, size)
GET_ENUM(avcodec_AVPacketSideData, AVPacketSideData, type, type, "avcodec/AVPacketSideDataType")
JNIEXPORT jobject JNICALL JN(avcodec_AVPacketSideData, data__)(JNIEnv *env, jobject self) {
    return view_of(env, SELF(AVPacketSideData)->data, "de/lanteno/jni/BytePointer");
}

GET_INT(avutil_AVFrame, AVFrame, width, width)
/* A picture handed to an encoder (FrameConverter.toAVFrame): its planes stay the caller's. */
SET_INT(avutil_AVFrame, AVFrame, width, width)
SET_INT(avutil_AVFrame, AVFrame, height, height)
SET_INT(avutil_AVFrame, AVFrame, format, format)
SET_LONG(avutil_AVFrame, AVFrame, pts, pts)
SET_INT(avutil_AVFrame, AVFrame, quality, quality)
SET_INT(avutil_AVFrame, AVFrame, sample_1rate, sample_rate)
SET_INT(avutil_AVFrame, AVFrame, nb_1samples, nb_samples)
/* The plane pointers of audio samples handed to an encoder or filter (FrameConverter.fillAudioFrame). */
JNIEXPORT void JNICALL JN(avutil_AVFrame, extended_1data__Lde_lanteno_jni_PPointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFrame)->extended_data = peer(env, p);
}
SET_RATIONAL(avutil_AVFrame, AVFrame, sample_1aspect_1ratio, sample_aspect_ratio)
SET_ENUM(avutil_AVFrame, AVFrame, pict_1type, pict_type, avutil_AVPictureType)
SET_ENUM(avutil_AVFrame, AVFrame, color_1range, color_range, avutil_AVColorRange)
SET_ENUM(avutil_AVFrame, AVFrame, color_1primaries, color_primaries, avutil_AVColorPrimaries)
SET_ENUM(avutil_AVFrame, AVFrame, color_1trc, color_trc, avutil_AVColorTransferCharacteristic)
SET_ENUM(avutil_AVFrame, AVFrame, colorspace, colorspace, avutil_AVColorSpace)
JNIEXPORT void JNICALL JN(avutil_AVFrame, data___3Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobjectArray a) {
    AVFrame *f = SELF(AVFrame);
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    for (int i = 0; i < AV_NUM_DATA_POINTERS; i++) {
        jobject p = i < n ? (*env)->GetObjectArrayElement(env, a, i) : NULL;
        f->data[i] = peer(env, p);
        if (p != NULL) (*env)->DeleteLocalRef(env, p);
    }
}
JNIEXPORT void JNICALL JN(avutil_AVFrame, linesize___3I)(JNIEnv *env, jobject self, jintArray a) {
    AVFrame *f = SELF(AVFrame);
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    memset(f->linesize, 0, sizeof(f->linesize));
    if (n > 0) (*env)->GetIntArrayRegion(env, a, 0, n < AV_NUM_DATA_POINTERS ? n : AV_NUM_DATA_POINTERS, f->linesize);
}
GET_INT(avutil_AVFrame, AVFrame, height, height)
GET_INT(avutil_AVFrame, AVFrame, nb_1samples, nb_samples)
GET_INT(avutil_AVFrame, AVFrame, format, format)
GET_ENUM(avutil_AVFrame, AVFrame, pict_1type, pict_type, "avutil/AVPictureType")
GET_RATIONAL(avutil_AVFrame, AVFrame, sample_1aspect_1ratio, sample_aspect_ratio)
GET_LONG(avutil_AVFrame, AVFrame, pts, pts)
GET_INT(avutil_AVFrame, AVFrame, quality, quality)
GET_INT(avutil_AVFrame, AVFrame, sample_1rate, sample_rate)
GET_LONG(avutil_AVFrame, AVFrame, best_1effort_1timestamp, best_effort_timestamp)
GET_ENUM(avutil_AVFrame, AVFrame, color_1range, color_range, "avutil/AVColorRange")
GET_ENUM(avutil_AVFrame, AVFrame, color_1primaries, color_primaries, "avutil/AVColorPrimaries")
GET_ENUM(avutil_AVFrame, AVFrame, color_1trc, color_trc, "avutil/AVColorTransferCharacteristic")
GET_ENUM(avutil_AVFrame, AVFrame, colorspace, colorspace, "avutil/AVColorSpace")
JNIEXPORT jobject JNICALL JN(avutil_AVFrame, ch_1layout__)(JNIEnv *env, jobject self) {
    return view_of(env, &SELF(AVFrame)->ch_layout, PKG "avutil/AVChannelLayout");
}
JNIEXPORT jlong JNICALL JN(avutil_AVFrame, duration__)(JNIEnv *env, jobject self) {
#if LIBAVUTIL_VERSION_MAJOR >= 58
    return SELF(AVFrame)->duration;
#else
    return SELF(AVFrame)->pkt_duration;
#endif
}
JNIEXPORT jint JNICALL JN(avutil_AVFrame, flags__)(JNIEnv *env, jobject self) {
    AVFrame *f = SELF(AVFrame);
#ifdef FRAME_FLAG_FIELDS
    return f->flags | (f->key_frame ? AV_FRAME_FLAG_KEY : 0) | (f->interlaced_frame ? AV_FRAME_FLAG_INTERLACED : 0)
        | (f->top_field_first ? AV_FRAME_FLAG_TOP_FIELD_FIRST : 0);
#else
    return f->flags;
#endif
}
JNIEXPORT void JNICALL JN(avutil_AVFrame, flags__I)(JNIEnv *env, jobject self, jint v) {
    AVFrame *f = SELF(AVFrame);
#ifdef FRAME_FLAG_FIELDS
#pragma GCC diagnostic push
#pragma GCC diagnostic ignored "-Wdeprecated-declarations"
    f->key_frame = (v & AV_FRAME_FLAG_KEY) != 0;
    f->interlaced_frame = (v & AV_FRAME_FLAG_INTERLACED) != 0;
    f->top_field_first = (v & AV_FRAME_FLAG_TOP_FIELD_FIRST) != 0;
#pragma GCC diagnostic pop
    f->flags = v & ~(AV_FRAME_FLAG_KEY | AV_FRAME_FLAG_INTERLACED | AV_FRAME_FLAG_TOP_FIELD_FIRST);
#else
    f->flags = v;
#endif
}
/* data() and linesize(): the AV_NUM_DATA_POINTERS plane pointers and line sizes. */
JNIEXPORT jobjectArray JNICALL JN(avutil_AVFrame, data__)(JNIEnv *env, jobject self) {
    AVFrame *f = SELF(AVFrame);
    jobjectArray a = (*env)->NewObjectArray(env, AV_NUM_DATA_POINTERS, (*env)->FindClass(env, "de/lanteno/jni/Pointer"), NULL);
    for (int i = 0; a != NULL && i < AV_NUM_DATA_POINTERS; i++) {
        (*env)->SetObjectArrayElement(env, a, i, POINTER(f->data[i], "java/lang/Byte"));
    }
    return a;
}
/* The plane pointers of a decoded audio frame (FrameConverter.toByteBuffers). */
JNIEXPORT jobject JNICALL JN(avutil_AVFrame, extended_1data__)(JNIEnv *env, jobject self) {
    return PPOINTER(SELF(AVFrame)->extended_data, "java/lang/Byte");
}
JNIEXPORT jintArray JNICALL JN(avutil_AVFrame, linesize__)(JNIEnv *env, jobject self) {
    jintArray a = (*env)->NewIntArray(env, AV_NUM_DATA_POINTERS);
    if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, AV_NUM_DATA_POINTERS, SELF(AVFrame)->linesize);
    return a;
}

GET_STR(avutil_AVDictionaryEntry, AVDictionaryEntry, key, key)
GET_STR(avutil_AVDictionaryEntry, AVDictionaryEntry, value, value)

/* ---- avutil functions ---- */

JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1malloc)(JNIEnv *env, jclass c, jlong size) {
    return POINTER(av_malloc((size_t)size), "java/lang/Void");
}
JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1mallocz)(JNIEnv *env, jclass c, jlong size) {
    return POINTER(av_mallocz((size_t)size), "java/lang/Void");
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1free)(JNIEnv *env, jclass c, jobject p) {
    av_free(peer(env, p));
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1strerror)(JNIEnv *env, jclass c, jint errnum, jobject buf, jlong size) {
    return av_strerror(errnum, peer(env, buf), (size_t)size);
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1log_1get_1level)(JNIEnv *env, jclass c) {
    return av_log_get_level();
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1log_1set_1level)(JNIEnv *env, jclass c, jint level) {
    av_log_set_level(level);
}
JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1frame_1alloc)(JNIEnv *env, jclass c) {
    return POINTER(av_frame_alloc(), PKG "avutil/AVFrame");
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1frame_1free)(JNIEnv *env, jclass c, jobject pp) {
    av_frame_free((AVFrame **)peer(env, pp));
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1frame_1unref)(JNIEnv *env, jclass c, jobject p) {
    av_frame_unref(peer(env, p));
}
JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1dict_1get)(JNIEnv *env, jclass c, jobject m, jstring key, jobject prev, jint flags) {
    const char *k = UTF(key);
    AVDictionaryEntry *e = av_dict_get(peer(env, m), k, peer(env, prev), flags);
    RELEASE_UTF(key, k);
    return POINTER(e, PKG "avutil/AVDictionaryEntry");
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1dict_1set)(JNIEnv *env, jclass c, jobject pm, jstring key, jstring value, jint flags) {
    const char *k = UTF(key), *v = UTF(value);
    int ret = av_dict_set((AVDictionary **)peer(env, pm), k, v, flags);
    RELEASE_UTF(key, k);
    RELEASE_UTF(value, v);
    return ret;
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1dict_1free)(JNIEnv *env, jclass c, jobject pm) {
    av_dict_free((AVDictionary **)peer(env, pm));
}

/* av_buffer_create_cb: a buffer over memory the caller owns; when FFmpeg drops its last reference
 * the callback's free() runs (AVUtilLib.FreeAVBufferCallback), from whichever thread does that. */
static void buffer_free_to_java(void *opaque, uint8_t *data) {
    JNIEnv *env;
    int attached = 0;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return;
        attached = 1;
    }
    jobject cb = opaque;
    jclass c = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, c, "free", "()V");
    if (m != NULL) (*env)->CallVoidMethod(env, cb, m);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteGlobalRef(env, cb);
    if (attached) (*jvm)->DetachCurrentThread(jvm);
}
JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1buffer_1create_1cb)(JNIEnv *env, jclass c, jobject data, jint size, jobject cb, jint flags) {
    jobject ref = (*env)->NewGlobalRef(env, cb);
    AVBufferRef *buf = av_buffer_create(peer(env, data), size, buffer_free_to_java, ref, flags);
    if (buf == NULL) (*env)->DeleteGlobalRef(env, ref);
    return POINTER(buf, PKG "avutil/AVBufferRef");
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1samples_1alloc)(JNIEnv *env, jclass c, jobject data, jobject linesize,
        jint channels, jint samples, jobject format, jint align) {
    return av_samples_alloc(peer(env, data), peer(env, linesize), channels, samples, enum_value(env, format), align);
}

/* The byte FIFO (AVFifoBuffer): the av_fifo_* calls of the binding over FFmpeg's AVFifo of one-byte
 * elements (FFmpeg 5.1 and later; the older calls of the same names are gone in FFmpeg 7). The write
 * answers the byte count, as the older call did; the callers pass no callback (func). */
JNIEXPORT jobject JNICALL JN(avutil_AVUtilLib, av_1fifo_1alloc)(JNIEnv *env, jclass c, jint size) {
    return POINTER(av_fifo_alloc2(size, 1, 0), PKG "avutil/AVFifoBuffer");
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1fifo_1size)(JNIEnv *env, jclass c, jobject f) {
    return (jint)av_fifo_can_read(peer(env, f));
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1fifo_1space)(JNIEnv *env, jclass c, jobject f) {
    return (jint)av_fifo_can_write(peer(env, f));
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1fifo_1grow)(JNIEnv *env, jclass c, jobject f, jint add) {
    return av_fifo_grow2(peer(env, f), add);
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1fifo_1generic_1write)(JNIEnv *env, jclass c, jobject f, jobject src, jint size, jobject func) {
    int ret = av_fifo_write(peer(env, f), peer(env, src), size);
    return ret < 0 ? ret : size;
}
JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1fifo_1generic_1read)(JNIEnv *env, jclass c, jobject f, jobject dest, jint size, jobject func) {
    return av_fifo_read(peer(env, f), peer(env, dest), size);
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1fifo_1reset)(JNIEnv *env, jclass c, jobject f) {
    av_fifo_reset2(peer(env, f));
}
JNIEXPORT void JNICALL JN(avutil_AVUtilLib, av_1fifo_1free)(JNIEnv *env, jclass c, jobject f) {
    AVFifo *fifo = peer(env, f);
    av_fifo_freep2(&fifo);
}

/* initIDs: FFmpeg's log messages go to AVUtilLib.av_log_callback(level, message), from any thread. */
static jclass util_class;
static jmethodID log_method;

static void log_to_java(void *avcl, int level, const char *fmt, va_list vl) {
    if (level > av_log_get_level()) return;
    char line[1024];
    int print_prefix = 1;
    av_log_format_line(avcl, level, fmt, vl, line, sizeof(line), &print_prefix);
    JNIEnv *env;
    int attached = 0;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return;
        attached = 1;
    }
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, util_class, log_method, (jint)level, msg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, msg);
    if (attached) (*jvm)->DetachCurrentThread(jvm);
}

JNIEXPORT void JNICALL JN(avutil_AVUtilLib, initIDs)(JNIEnv *env, jclass c) {
    util_class = (*env)->NewGlobalRef(env, c);
    log_method = (*env)->GetStaticMethodID(env, c, "av_log_callback", "(ILjava/lang/String;)V");
    if (log_method != NULL) av_log_set_callback(log_to_java);
}

/* ---- avformat functions ---- */

JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, av_1find_1input_1format)(JNIEnv *env, jclass c, jstring name) {
    const char *n = UTF(name);
    const AVInputFormat *f = av_find_input_format(n);
    RELEASE_UTF(name, n);
    return POINTER(f, PKG "avformat/AVInputFormat");
}
JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, avformat_1alloc_1context)(JNIEnv *env, jclass c) {
    return POINTER(avformat_alloc_context(), PKG "avformat/AVFormatContext");
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, avformat_1open_1input)(JNIEnv *env, jclass c, jobject pctx, jstring url, jobject fmt, jobject options) {
    const char *u = UTF(url);
    int ret = avformat_open_input((AVFormatContext **)peer(env, pctx), u, peer(env, fmt), (AVDictionary **)peer(env, options));
    RELEASE_UTF(url, u);
    return ret;
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, avformat_1find_1stream_1info)(JNIEnv *env, jclass c, jobject ctx, jobject options) {
    return avformat_find_stream_info(peer(env, ctx), (AVDictionary **)peer(env, options));
}
JNIEXPORT void JNICALL JN(avformat_AVFormatLib, avformat_1close_1input)(JNIEnv *env, jclass c, jobject pctx) {
    avformat_close_input((AVFormatContext **)peer(env, pctx));
}
JNIEXPORT void JNICALL JN(avformat_AVFormatLib, avformat_1free_1context)(JNIEnv *env, jclass c, jobject ctx) {
    avformat_free_context(peer(env, ctx));
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, av_1read_1frame)(JNIEnv *env, jclass c, jobject ctx, jobject pkt) {
    return av_read_frame(peer(env, ctx), peer(env, pkt));
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, avformat_1seek_1file)(JNIEnv *env, jclass c, jobject ctx, jint index, jlong min, jlong ts, jlong max, jint flags) {
    return avformat_seek_file(peer(env, ctx), index, min, ts, max, flags);
}

/* ---- muxing (MuxerSink): an output context writing through a Java channel, its streams and packets ---- */

JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, avformat_1alloc_1output_1context2)(JNIEnv *env, jclass c, jobject pctx, jobject oformat,
        jstring format, jstring file) {
    const char *f = UTF(format), *n = UTF(file);
    int ret = avformat_alloc_output_context2((AVFormatContext **)peer(env, pctx), peer(env, oformat), f, n);
    RELEASE_UTF(format, f);
    RELEASE_UTF(file, n);
    return ret;
}
JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, avformat_1new_1stream)(JNIEnv *env, jclass c, jobject ctx, jobject codec) {
    return POINTER(avformat_new_stream(peer(env, ctx), peer(env, codec)), PKG "avformat/AVStream");
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, avformat_1write_1header)(JNIEnv *env, jclass c, jobject ctx, jobject options) {
    return avformat_write_header(peer(env, ctx), (AVDictionary **)peer(env, options));
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, av_1write_1frame)(JNIEnv *env, jclass c, jobject ctx, jobject pkt) {
    return av_write_frame(peer(env, ctx), peer(env, pkt));
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, av_1interleaved_1write_1frame)(JNIEnv *env, jclass c, jobject ctx, jobject pkt) {
    return av_interleaved_write_frame(peer(env, ctx), peer(env, pkt));
}
JNIEXPORT jint JNICALL JN(avformat_AVFormatLib, av_1write_1trailer)(JNIEnv *env, jclass c, jobject ctx) {
    return av_write_trailer(peer(env, ctx));
}
JNIEXPORT void JNICALL JN(avformat_AVFormatLib, av_1dump_1format)(JNIEnv *env, jclass c, jobject ctx, jint index, jstring url, jint output) {
    const char *u = UTF(url);
    av_dump_format(peer(env, ctx), index, u, output);
    RELEASE_UTF(url, u);
}
JNIEXPORT void JNICALL JN(avformat_AVFormatContext, metadata__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFormatContext)->metadata = peer(env, p);
}
GET_INT(avformat_AVFormatContext, AVFormatContext, strict_1std_1compliance, strict_std_compliance)
SET_INT(avformat_AVFormatContext, AVFormatContext, strict_1std_1compliance, strict_std_compliance)
SET_RATIONAL(avformat_AVStream, AVStream, time_1base, time_base)
SET_RATIONAL(avformat_AVStream, AVStream, avg_1frame_1rate, avg_frame_rate)
SET_INT(avformat_AVStream, AVStream, disposition, disposition)
JNIEXPORT void JNICALL JN(avformat_AVStream, metadata__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVStream)->metadata = peer(env, p);
}
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, codec_1type, codec_type, avutil_AVMediaType)
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, codec_1id, codec_id, avcodec_AVCodecID)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, codecTagValue, codec_tag)
JNIEXPORT void JNICALL JN(avcodec_AVCodecParameters, extradata__Lde_lanteno_jni_BytePointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVCodecParameters)->extradata = peer(env, p);
}
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, extradata_1size, extradata_size)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, format, format)
SET_LONG(avcodec_AVCodecParameters, AVCodecParameters, bit_1rate, bit_rate)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, bits_1per_1coded_1sample, bits_per_coded_sample)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, profile, profile)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, width, width)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, height, height)
SET_RATIONAL(avcodec_AVCodecParameters, AVCodecParameters, sample_1aspect_1ratio, sample_aspect_ratio)
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, field_1order, field_order, avcodec_AVFieldOrder)
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1range, color_range, avutil_AVColorRange)
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1primaries, color_primaries, avutil_AVColorPrimaries)
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1trc, color_trc, avutil_AVColorTransferCharacteristic)
SET_ENUM(avcodec_AVCodecParameters, AVCodecParameters, color_1space, color_space, avutil_AVColorSpace)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, sample_1rate, sample_rate)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, block_1align, block_align)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, frame_1size, frame_size)
SET_INT(avcodec_AVCodecParameters, AVCodecParameters, initial_1padding, initial_padding)

/* avio_alloc_context_cb: an I/O context whose read, write and seek call the given Java callbacks
 * (AVFormatLib.ReadPacketCallback etc.; null where the channel cannot do that). */
struct io_callbacks { jobject read, write, seek; };

static JNIEnv *current_env(void) {
    JNIEnv *env = NULL;
    (*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8);
    return env;
}

static int io_transfer(void *opaque, uint8_t *buf, int size, int write) {
    struct io_callbacks *cb = opaque;
    JNIEnv *env = current_env();
    jobject target = write ? cb->write : cb->read;
    if (env == NULL || target == NULL) return AVERROR(ENOSYS);
    jclass c = (*env)->GetObjectClass(env, target);
    jmethodID m = (*env)->GetMethodID(env, c, write ? "write_packet" : "read_packet", "(Lde/lanteno/jni/Pointer;I)I");
    jobject p = POINTER(buf, "java/lang/Byte");
    jint ret = (*env)->CallIntMethod(env, target, m, p, (jint)size);
    (*env)->DeleteLocalRef(env, p);
    (*env)->DeleteLocalRef(env, c);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return AVERROR_UNKNOWN; }
    return ret;
}
static int io_read(void *opaque, uint8_t *buf, int size) { return io_transfer(opaque, buf, size, 0); }
#if LIBAVFORMAT_VERSION_MAJOR >= 61 /* FFmpeg 7 hands the written bytes as const */
static int io_write(void *opaque, const uint8_t *buf, int size) { return io_transfer(opaque, (uint8_t *)buf, size, 1); }
#else
static int io_write(void *opaque, uint8_t *buf, int size) { return io_transfer(opaque, buf, size, 1); }
#endif
static int64_t io_seek(void *opaque, int64_t offset, int whence) {
    struct io_callbacks *cb = opaque;
    JNIEnv *env = current_env();
    if (env == NULL || cb->seek == NULL) return AVERROR(ENOSYS);
    jclass c = (*env)->GetObjectClass(env, cb->seek);
    jmethodID m = (*env)->GetMethodID(env, c, "seek", "(JI)J");
    jlong ret = (*env)->CallLongMethod(env, cb->seek, m, (jlong)offset, (jint)whence);
    (*env)->DeleteLocalRef(env, c);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return AVERROR_UNKNOWN; }
    return ret;
}

JNIEXPORT jobject JNICALL JN(avformat_AVFormatLib, avio_1alloc_1context_1cb)(JNIEnv *env, jclass c, jobject buffer, jint size,
        jint write_flag, jobject read, jobject write, jobject seek) {
    struct io_callbacks *cb = av_mallocz(sizeof(*cb));
    if (cb == NULL) return NULL;
    cb->read = read == NULL ? NULL : (*env)->NewGlobalRef(env, read);
    cb->write = write == NULL ? NULL : (*env)->NewGlobalRef(env, write);
    cb->seek = seek == NULL ? NULL : (*env)->NewGlobalRef(env, seek);
    AVIOContext *io = avio_alloc_context(peer(env, buffer), size, write_flag, cb,
            read == NULL ? NULL : io_read, write == NULL ? NULL : io_write, seek == NULL ? NULL : io_seek);
    return POINTER(io, PKG "avformat/AVIOContext");
}

/* avio_free_context: drops the callbacks and frees the context (its buffer is the caller's). */
JNIEXPORT void JNICALL JN(avformat_AVFormatLib, avio_1free_1context)(JNIEnv *env, jclass c, jobject p) {
    AVIOContext *io = peer(env, p);
    if (io == NULL) return;
    struct io_callbacks *cb = io->opaque;
    if (cb != NULL) {
        if (cb->read != NULL) (*env)->DeleteGlobalRef(env, cb->read);
        if (cb->write != NULL) (*env)->DeleteGlobalRef(env, cb->write);
        if (cb->seek != NULL) (*env)->DeleteGlobalRef(env, cb->seek);
        av_free(cb);
    }
    avio_context_free(&io);
}

/* ---- avcodec functions ---- */

JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, av_1codec_1iterate)(JNIEnv *env, jclass c, jobject opaque) {
    return POINTER(av_codec_iterate((void **)peer(env, opaque)), PKG "avcodec/AVCodec");
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1find_1decoder)(JNIEnv *env, jclass c, jobject id) {
    return POINTER(avcodec_find_decoder(enum_value(env, id)), PKG "avcodec/AVCodec");
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1find_1decoder_1by_1name)(JNIEnv *env, jclass c, jstring name) {
    const char *n = UTF(name);
    const AVCodec *codec = avcodec_find_decoder_by_name(n);
    RELEASE_UTF(name, n);
    return POINTER(codec, PKG "avcodec/AVCodec");
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1find_1encoder_1by_1name)(JNIEnv *env, jclass c, jstring name) {
    const char *n = UTF(name);
    const AVCodec *codec = avcodec_find_encoder_by_name(n);
    RELEASE_UTF(name, n);
    return POINTER(codec, PKG "avcodec/AVCodec");
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1find_1encoder)(JNIEnv *env, jclass c, jobject id) {
    return POINTER(avcodec_find_encoder(enum_value(env, id)), PKG "avcodec/AVCodec");
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1send_1frame)(JNIEnv *env, jclass c, jobject ctx, jobject frame) {
    return avcodec_send_frame(peer(env, ctx), peer(env, frame));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1receive_1packet)(JNIEnv *env, jclass c, jobject ctx, jobject pkt) {
    return avcodec_receive_packet(peer(env, ctx), peer(env, pkt));
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1alloc_1context3)(JNIEnv *env, jclass c, jobject codec) {
    return POINTER(avcodec_alloc_context3(peer(env, codec)), PKG "avcodec/AVCodecContext");
}
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, avcodec_1free_1context)(JNIEnv *env, jclass c, jobject pctx) {
    avcodec_free_context((AVCodecContext **)peer(env, pctx));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1open2)(JNIEnv *env, jclass c, jobject ctx, jobject codec, jobject options) {
    return avcodec_open2(peer(env, ctx), peer(env, codec), (AVDictionary **)peer(env, options));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1parameters_1to_1context)(JNIEnv *env, jclass c, jobject ctx, jobject par) {
    return avcodec_parameters_to_context(peer(env, ctx), peer(env, par));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1parameters_1from_1context)(JNIEnv *env, jclass c, jobject par, jobject ctx) {
    return avcodec_parameters_from_context(peer(env, par), peer(env, ctx));
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, avcodec_1parameters_1alloc)(JNIEnv *env, jclass c) {
    return POINTER(avcodec_parameters_alloc(), PKG "avcodec/AVCodecParameters");
}
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, avcodec_1parameters_1free)(JNIEnv *env, jclass c, jobject pp) {
    avcodec_parameters_free((AVCodecParameters **)peer(env, pp));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1parameters_1copy)(JNIEnv *env, jclass c, jobject dst, jobject src) {
    return avcodec_parameters_copy(peer(env, dst), peer(env, src));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1send_1packet)(JNIEnv *env, jclass c, jobject ctx, jobject pkt) {
    return avcodec_send_packet(peer(env, ctx), peer(env, pkt));
}
JNIEXPORT jint JNICALL JN(avcodec_AVCodecLib, avcodec_1receive_1frame)(JNIEnv *env, jclass c, jobject ctx, jobject frame) {
    return avcodec_receive_frame(peer(env, ctx), peer(env, frame));
}
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, avcodec_1flush_1buffers)(JNIEnv *env, jclass c, jobject ctx) {
    avcodec_flush_buffers(peer(env, ctx));
}
JNIEXPORT jobject JNICALL JN(avcodec_AVCodecLib, av_1packet_1alloc)(JNIEnv *env, jclass c) {
    return POINTER(av_packet_alloc(), PKG "avcodec/AVPacket");
}
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, av_1packet_1free)(JNIEnv *env, jclass c, jobject pp) {
    av_packet_free((AVPacket **)peer(env, pp));
}
/* av_init_packet is deprecated since FFmpeg 5; av_packet_alloc has already set these defaults. */
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, av_1init_1packet)(JNIEnv *env, jclass c, jobject p) {
#pragma GCC diagnostic push
#pragma GCC diagnostic ignored "-Wdeprecated-declarations"
    av_init_packet(peer(env, p));
#pragma GCC diagnostic pop
}
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, av_1packet_1ref)(JNIEnv *env, jclass c, jobject dst, jobject src) {
    av_packet_ref(peer(env, dst), peer(env, src));
}
JNIEXPORT void JNICALL JN(avcodec_AVCodecLib, av_1packet_1unref)(JNIEnv *env, jclass c, jobject p) {
    av_packet_unref(peer(env, p));
}

/* ---- swscale and swresample ---- */

CONST_INT(swscale_SWScaleLib, SWS_1BILINEAR, SWS_BILINEAR)
CONST_INT(swscale_SWScaleLib, SWS_1BICUBIC, SWS_BICUBIC)
CONST_INT(swscale_SWScaleLib, SWS_1FULL_1CHR_1H_1INT, SWS_FULL_CHR_H_INT)
CONST_INT(swscale_SWScaleLib, SWS_1ACCURATE_1RND, SWS_ACCURATE_RND)
CONST_INT(swscale_SWScaleLib, SWS_1BITEXACT, SWS_BITEXACT)
CONST_INT(swscale_SWScaleLib, SWS_1PRINT_1INFO, SWS_PRINT_INFO)

JNIEXPORT jobject JNICALL JN(swscale_SWScaleLib, sws_1getContext)(JNIEnv *env, jclass c, jint srcW, jint srcH, jobject srcFormat,
        jint dstW, jint dstH, jobject dstFormat, jint flags, jobject srcFilter, jobject dstFilter, jobject param) {
    struct SwsContext *sws = sws_getContext(srcW, srcH, enum_value(env, srcFormat), dstW, dstH, enum_value(env, dstFormat), flags,
            peer(env, srcFilter), peer(env, dstFilter), peer(env, param));
    return POINTER(sws, PKG "swscale/SwsContext");
}
JNIEXPORT void JNICALL JN(swscale_SWScaleLib, sws_1freeContext)(JNIEnv *env, jclass c, jobject sws) {
    sws_freeContext(peer(env, sws));
}
JNIEXPORT jint JNICALL JN(swscale_SWScaleLib, sws_1scale)(JNIEnv *env, jclass c, jobject sws, jobject src, jobject srcStride,
        jint y, jint h, jobject dst, jobject dstStride) {
    return sws_scale(peer(env, sws), peer(env, src), peer(env, srcStride), y, h, peer(env, dst), peer(env, dstStride));
}

JNIEXPORT jint JNICALL JN(swresample_SWResampleLib, swr_1alloc_1set_1opts2)(JNIEnv *env, jclass c, jobject ps,
        jobject outLayout, jobject outFormat, jint outRate, jobject inLayout, jobject inFormat, jint inRate, jint logOffset, jobject logCtx) {
    return swr_alloc_set_opts2((SwrContext **)peer(env, ps), peer(env, outLayout), enum_value(env, outFormat), outRate,
            peer(env, inLayout), enum_value(env, inFormat), inRate, logOffset, peer(env, logCtx));
}
JNIEXPORT jint JNICALL JN(swresample_SWResampleLib, swr_1init)(JNIEnv *env, jclass c, jobject s) {
    return swr_init(peer(env, s));
}
JNIEXPORT void JNICALL JN(swresample_SWResampleLib, swr_1free)(JNIEnv *env, jclass c, jobject ps) {
    swr_free((SwrContext **)peer(env, ps));
}
JNIEXPORT jint JNICALL JN(swresample_SWResampleLib, swr_1convert)(JNIEnv *env, jclass c, jobject s, jobject out, jint outCount, jobject in, jint inCount) {
    return swr_convert(peer(env, s), peer(env, out), outCount, peer(env, in), inCount);
}
JNIEXPORT jlong JNICALL JN(swresample_SWResampleLib, swr_1get_1delay)(JNIEnv *env, jclass c, jobject s, jlong base) {
    return swr_get_delay(peer(env, s), base);
}
JNIEXPORT jlong JNICALL JN(swresample_SWResampleLib, swr_1next_1pts)(JNIEnv *env, jclass c, jobject s, jlong pts) {
    return swr_next_pts(peer(env, s), pts);
}

/* ---- image buffers and colour details for FFScaler ---- */

JNIEXPORT jint JNICALL JN(avutil_AVUtilLib, av_1image_1alloc)(JNIEnv *env, jclass c, jobject pointers, jobject linesizes,
        jint w, jint h, jobject fmt, jint align) {
    return av_image_alloc(peer(env, pointers), peer(env, linesizes), w, h, enum_value(env, fmt), align);
}
JNIEXPORT jobject JNICALL JN(swscale_SWScaleLib, sws_1getCoefficients)(JNIEnv *env, jclass c, jint colorspace) {
    return view_of(env, sws_getCoefficients(colorspace), "de/lanteno/jni/IntPointer");
}
JNIEXPORT jint JNICALL JN(swscale_SWScaleLib, sws_1getColorspaceDetails)(JNIEnv *env, jclass c, jobject sws, jobject invTable,
        jobject srcRange, jobject table, jobject dstRange, jobject brightness, jobject contrast, jobject saturation) {
    return sws_getColorspaceDetails(peer(env, sws), peer(env, invTable), peer(env, srcRange), peer(env, table), peer(env, dstRange),
            peer(env, brightness), peer(env, contrast), peer(env, saturation));
}
JNIEXPORT jint JNICALL JN(swscale_SWScaleLib, sws_1setColorspaceDetails)(JNIEnv *env, jclass c, jobject sws, jintArray invTable,
        jint srcRange, jintArray table, jint dstRange, jint brightness, jint contrast, jint saturation) {
    int inv[4] = {0}, tab[4] = {0};
    (*env)->GetIntArrayRegion(env, invTable, 0, 4, inv);
    (*env)->GetIntArrayRegion(env, table, 0, 4, tab);
    return sws_setColorspaceDetails(peer(env, sws), inv, srcRange, tab, dstRange, brightness, contrast, saturation);
}

/* ---- libavfilter: filter graphs, buffer source and sink (AVFilterLib and its structs) ---- */

JNIEXPORT jobject JNICALL JN(avfilter_AVFilterLib, avfilter_1get_1by_1name)(JNIEnv *env, jclass c, jstring name) {
    const char *n = UTF(name);
    jobject ret = POINTER(avfilter_get_by_name(n), PKG "avfilter/AVFilter");
    RELEASE_UTF(name, n);
    return ret;
}
JNIEXPORT jobject JNICALL JN(avfilter_AVFilterLib, avfilter_1graph_1alloc)(JNIEnv *env, jclass c) {
    return POINTER(avfilter_graph_alloc(), PKG "avfilter/AVFilterGraph");
}
JNIEXPORT jint JNICALL JN(avfilter_AVFilterLib, avfilter_1graph_1config)(JNIEnv *env, jclass c, jobject graph, jobject log) {
    return avfilter_graph_config(peer(env, graph), peer(env, log));
}
JNIEXPORT jint JNICALL JN(avfilter_AVFilterLib, avfilter_1graph_1parse_1ptr)(JNIEnv *env, jclass c, jobject graph, jstring filters,
        jobject inputs, jobject outputs, jobject log) {
    const char *f = UTF(filters);
    int ret = avfilter_graph_parse_ptr(peer(env, graph), f, (AVFilterInOut **)peer(env, inputs), (AVFilterInOut **)peer(env, outputs), peer(env, log));
    RELEASE_UTF(filters, f);
    return ret;
}
JNIEXPORT void JNICALL JN(avfilter_AVFilterLib, avfilter_1graph_1free)(JNIEnv *env, jclass c, jobject graph) {
    avfilter_graph_free((AVFilterGraph **)peer(env, graph));
}
JNIEXPORT jint JNICALL JN(avfilter_AVFilterLib, avfilter_1graph_1create_1filter)(JNIEnv *env, jclass c, jobject ctx, jobject filter,
        jstring name, jstring args, jobject opaque, jobject graph) {
    const char *n = UTF(name), *a = UTF(args);
    int ret = avfilter_graph_create_filter((AVFilterContext **)peer(env, ctx), peer(env, filter), n, a, peer(env, opaque), peer(env, graph));
    RELEASE_UTF(name, n);
    RELEASE_UTF(args, a);
    return ret;
}
JNIEXPORT jint JNICALL JN(avfilter_AVFilterLib, av_1buffersrc_1add_1frame_1flags)(JNIEnv *env, jclass c, jobject ctx, jobject frame, jint flags) {
    return av_buffersrc_add_frame_flags(peer(env, ctx), peer(env, frame), flags);
}
JNIEXPORT jint JNICALL JN(avfilter_AVFilterLib, av_1buffersink_1get_1frame)(JNIEnv *env, jclass c, jobject ctx, jobject frame) {
    return av_buffersink_get_frame(peer(env, ctx), peer(env, frame));
}
JNIEXPORT jobject JNICALL JN(avfilter_AVFilterLib, avfilter_1inout_1alloc)(JNIEnv *env, jclass c) {
    return POINTER(avfilter_inout_alloc(), PKG "avfilter/AVFilterInOut");
}
JNIEXPORT void JNICALL JN(avfilter_AVFilterLib, avfilter_1inout_1free)(JNIEnv *env, jclass c, jobject inout) {
    avfilter_inout_free((AVFilterInOut **)peer(env, inout));
}
JNIEXPORT jobject JNICALL JN(avfilter_AVFilterContext, inputs__)(JNIEnv *env, jobject self) {
    return PPOINTER(SELF(AVFilterContext)->inputs, PKG "avfilter/AVFilterLink");
}
GET_STR(avfilter_AVFilterInOut, AVFilterInOut, name, name)
GET_PTR(avfilter_AVFilterInOut, AVFilterInOut, filter_1ctx, filter_ctx, PKG "avfilter/AVFilterContext")
GET_INT(avfilter_AVFilterInOut, AVFilterInOut, pad_1idx, pad_idx)
SET_INT(avfilter_AVFilterInOut, AVFilterInOut, pad_1idx, pad_idx)
GET_PTR(avfilter_AVFilterInOut, AVFilterInOut, next, next, PKG "avfilter/AVFilterInOut")
JNIEXPORT void JNICALL JN(avfilter_AVFilterInOut, name__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFilterInOut)->name = peer(env, p);
}
JNIEXPORT void JNICALL JN(avfilter_AVFilterInOut, filter_1ctx__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFilterInOut)->filter_ctx = peer(env, p);
}
JNIEXPORT void JNICALL JN(avfilter_AVFilterInOut, next__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject p) {
    SELF(AVFilterInOut)->next = peer(env, p);
}
GET_INT(avfilter_AVFilterLink, AVFilterLink, w, w)
GET_INT(avfilter_AVFilterLink, AVFilterLink, h, h)
GET_RATIONAL(avfilter_AVFilterLink, AVFilterLink, sample_1aspect_1ratio, sample_aspect_ratio)
GET_RATIONAL(avfilter_AVFilterLink, AVFilterLink, time_1base, time_base)
GET_INT(avfilter_AVFilterLink, AVFilterLink, sample_1rate, sample_rate)
GET_INT(avfilter_AVFilterLink, AVFilterLink, format, format)
GET_RATIONAL(avfilter_AVFilterLink, AVFilterLink, frame_1rate, frame_rate)
GET_LONG(avfilter_AVFilterLink, AVFilterLink, current_1pts, current_pts)
JNIEXPORT jlong JNICALL JN(avfilter_AVFilterLink, channel_1layout__)(JNIEnv *env, jobject self) {
    AVChannelLayout *l = &SELF(AVFilterLink)->ch_layout;
    return l->order == AV_CHANNEL_ORDER_NATIVE ? (jlong)l->u.mask : 0;
}
