/*
 * Stand-in for the audio output part of the maker's libjni (de.lanteno.jni.win32.coreaudio, the
 * binding of the Windows Audio Session API: MMDevice, WASAPI and their structs, with the Objbase,
 * Winbase and Avrt calls WasapiPlayer / WasapiAudioOutput / WasapiRenderer make), which is not
 * here; nor is a sound device. COM creates one class, the device enumerator; it has one render
 * endpoint (no capture endpoint), whose shared-mode mix format is 48 kHz stereo 32-bit float. An
 * audio client on it takes the frames the renderer writes into its buffer and plays nothing: while
 * the stream runs, the frames are consumed at the stream's rate (the format given to Initialize),
 * so the padding falls and the clock (position in frames, frequency the sample rate) keeps time
 * from the frames consumed. A buffer that runs dry holds the clock, Stop holds it, Reset empties
 * the buffer and puts it back to 0. The buffer holds at least two device periods (10 ms each); the
 * event handed to SetEventHandle is signalled once a period while the stream runs, and while it
 * is stopped with frames in its buffer, so that the client sees its position hold. The volume
 * control keeps the level it is set to. Thread registration (AvSetMmThreadCharacteristics)
 * succeeds and changes nothing. HRESULTs, constants, interface ids and struct layouts have the
 * values of the Windows headers. Built with jni.c and win32.c (whose IUnknown_Release hands these
 * objects to audio_release) into libjni by stubs/native/build.sh.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CA(name) Java_de_lanteno_jni_win32_coreaudio_##name
#define WB(name) Java_de_lanteno_jni_win32_Winbase_##name
#define INT_CONSTANT(name, value) JNIEXPORT jint JNICALL name(JNIEnv *env, jclass c) { return (jint)(value); }

#define S_OK 0
#define S_FALSE 1
#define E_POINTER ((jint)0x80004003)
#define E_NOINTERFACE ((jint)0x80004002)
#define E_INVALIDARG ((jint)0x80070057)
#define E_NOTFOUND ((jint)0x80070490)
#define REGDB_E_CLASSNOTREG ((jint)0x80040154)
#define AUDCLNT_E(n) ((jint)(0x88890000 | (n)))
#define AUDCLNT_E_NOT_INITIALIZED AUDCLNT_E(0x001)
#define AUDCLNT_E_ALREADY_INITIALIZED AUDCLNT_E(0x002)
#define AUDCLNT_E_NOT_STOPPED AUDCLNT_E(0x005)
#define AUDCLNT_E_BUFFER_TOO_LARGE AUDCLNT_E(0x006)
#define AUDCLNT_E_UNSUPPORTED_FORMAT AUDCLNT_E(0x008)
#define AUDCLNT_E_INVALID_SIZE AUDCLNT_E(0x009)
#define AUDCLNT_E_EXCLUSIVE_MODE_NOT_ALLOWED AUDCLNT_E(0x00e)
#define WAIT_OBJECT_0 0
#define WAIT_ABANDONED 0x80
#define WAIT_TIMEOUT 0x102
#define INFINITE (-1)
#define SPEAKER_FRONT_LEFT 0x1
#define SPEAKER_FRONT_RIGHT 0x2
#define DEFAULT_PERIOD 100000 /* REFERENCE_TIME, 100 ns units: 10 ms */
#define MINIMUM_PERIOD 30000

typedef struct { uint32_t d1; uint16_t d2, d3; uint8_t d4[8]; } iid;
static const iid CLSID_MM_DEVICE_ENUMERATOR = {0xBCDE0395, 0xE52F, 0x467C, {0x8E, 0x3D, 0xC4, 0x57, 0x92, 0x91, 0x69, 0x2E}};
static const iid IID_MM_DEVICE_ENUMERATOR = {0xA95664D2, 0x9614, 0x4F35, {0xA7, 0x46, 0xDE, 0x8D, 0xB6, 0x36, 0x17, 0xE6}};
static const iid IID_AUDIO_CLIENT = {0x1CB9AD4C, 0xDBFA, 0x4C32, {0xB1, 0x78, 0xC2, 0xF5, 0x68, 0xA7, 0x03, 0xB2}};
static const iid IID_AUDIO_RENDER_CLIENT = {0xF294ACFC, 0x3146, 0x4483, {0xA7, 0xBF, 0xAD, 0xDC, 0xA7, 0xC2, 0x60, 0xE2}};
static const iid IID_AUDIO_CLOCK = {0xCD63314F, 0x3FBA, 0x4A1B, {0x81, 0x2C, 0xEF, 0x96, 0x35, 0x87, 0x28, 0xE7}};
static const iid IID_SIMPLE_AUDIO_VOLUME = {0x87CE5498, 0x68D6, 0x44E5, {0x92, 0x15, 0x6D, 0xA4, 0x7E, 0xF8, 0x83, 0xD8}};
static const iid KSDATAFORMAT_PCM = {0x00000001, 0x0000, 0x0010, {0x80, 0x00, 0x00, 0xAA, 0x00, 0x38, 0x9B, 0x71}};
static const iid KSDATAFORMAT_IEEE_FLOAT = {0x00000003, 0x0000, 0x0010, {0x80, 0x00, 0x00, 0xAA, 0x00, 0x38, 0x9B, 0x71}};
static const struct { iid fmtid; uint32_t pid; } PKEY_DEVICE_FRIENDLY_NAME = {{0xA45C254E, 0xDF1C, 0x4EFD, {0x80, 0x20, 0x67, 0xD1, 0x46, 0xA8, 0x50, 0xE0}}, 14};

#pragma pack(push, 1)
typedef struct { uint16_t wFormatTag, nChannels; uint32_t nSamplesPerSec, nAvgBytesPerSec; uint16_t nBlockAlign, wBitsPerSample, cbSize; } waveformatex;
typedef struct { waveformatex Format; uint16_t wValidBitsPerSample; uint32_t dwChannelMask; iid SubFormat; } waveformatextensible;
#pragma pack(pop)

/* The device's mix format. */
static const waveformatextensible MIX_FORMAT = {{0xFFFE, 2, 48000, 48000 * 8, 8, 32, 22}, 32, SPEAKER_FRONT_LEFT | SPEAKER_FRONT_RIGHT, {0x00000003, 0x0000, 0x0010, {0x80, 0x00, 0x00, 0xAA, 0x00, 0x38, 0x9B, 0x71}}};

/* The address a NativeObject (a pointer or a struct) stands for (win32.c). */
void *peer(JNIEnv *env, jobject o);
/* A struct class of the binding (its (long) constructor) over the given address (win32.c). */
jobject struct_at(JNIEnv *env, const char *name, const void *address);
/* new Pointer<Void>(address), the binding's handle type. */
static jobject handle_at(JNIEnv *env, const void *address) {
    jclass cls = (*env)->FindClass(env, "de/lanteno/jni/Pointer");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/Class;)V");
    return (*env)->NewObject(env, cls, init, (jlong)(intptr_t)address, (*env)->FindClass(env, "java/lang/Void"));
}
static void put_slot(JNIEnv *env, jobject slot, void *value) { *(void **)peer(env, slot) = value; }
static jint ordinal(JNIEnv *env, jobject e) {
    return (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "ordinal", "()I"));
}

/* ---- the clock and the events: one lock, one condition on the monotonic clock ---- */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed;
__attribute__((constructor)) static void init_changed(void) {
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&changed, &a);
}
static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000000 + ts.tv_nsec;
}

struct client;
struct service { struct client *owner; };
struct event { int signalled, manual; struct client *client; };
struct client {
    long refs;
    struct client *next;
    int initialized, running;
    uint32_t rate, block_align, buffer_frames, requested;
    int64_t period_ns, since_ns, next_tick_ns;
    uint64_t written;   /* frames released into the buffer since the last Reset */
    double consumed;    /* frames the device has taken from it, never more than written */
    float volume;
    struct event *event;
    uint8_t *data;
    struct service render, clock, volume_control;
};
static struct client *clients;
static int enumerator, device; /* the one enumerator and the default endpoint: they live on */

/* Takes from the buffer what the device consumed since the last look. */
static void advance(struct client *c) {
    int64_t now = now_ns();
    if (c->running) {
        c->consumed += (double)(now - c->since_ns) * c->rate / 1e9;
        if (c->consumed > (double)c->written) c->consumed = (double)c->written;
    }
    c->since_ns = now;
}
static uint32_t padding(struct client *c) { advance(c); return (uint32_t)(c->written - (uint64_t)c->consumed); }

static struct client *client_of(void *p) { return ((struct service *)p)->owner; }

/* Release of the objects handed out here (IUnknown_Release in win32.c); -1 for any other. */
long audio_release(void *p) {
    if (p == &enumerator || p == &device) return 1;
    pthread_mutex_lock(&lock);
    struct client **at = &clients;
    while (*at != NULL && p != *at && p != &(*at)->render && p != &(*at)->clock && p != &(*at)->volume_control) at = &(*at)->next;
    struct client *c = *at;
    long refs = c == NULL ? -1 : --c->refs;
    if (refs == 0) {
        *at = c->next;
        if (c->event != NULL) c->event->client = NULL;
        free(c->data);
        free(c);
    }
    pthread_mutex_unlock(&lock);
    return refs;
}

/* ---- Objbase: the enumerator is the one class there is ---- */
JNIEXPORT jint JNICALL Java_de_lanteno_jni_win32_Objbase_CoCreateInstance(JNIEnv *env, jclass cls, jobject clsid, jobject outer, jint context, jobject riid, jobject ppv) {
    if (memcmp(peer(env, clsid), &CLSID_MM_DEVICE_ENUMERATOR, sizeof(iid)) != 0) return REGDB_E_CLASSNOTREG;
    if (memcmp(peer(env, riid), &IID_MM_DEVICE_ENUMERATOR, sizeof(iid)) != 0) return E_NOINTERFACE;
    put_slot(env, ppv, &enumerator);
    return S_OK;
}
JNIEXPORT void JNICALL Java_de_lanteno_jni_win32_Objbase_CoTaskMemFree(JNIEnv *env, jclass cls, jobject p) { free(peer(env, p)); }
JNIEXPORT jboolean JNICALL Java_de_lanteno_jni_win32_Guiddef_IsEqualGUID(JNIEnv *env, jclass cls, jobject a, jobject b) {
    return memcmp(peer(env, a), peer(env, b), sizeof(iid)) == 0;
}

/* ---- MMDevice: one render endpoint ---- */
JNIEXPORT jobject JNICALL CA(MMDevice_CLSID_1MMDeviceEnumerator)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$CLSID", &CLSID_MM_DEVICE_ENUMERATOR); }
JNIEXPORT jobject JNICALL CA(MMDevice_IID_1IMMDeviceEnumerator)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_MM_DEVICE_ENUMERATOR); }
JNIEXPORT jobject JNICALL CA(MMDevice_PKEY_1Device_1FriendlyName)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/PROPERTYKEY", &PKEY_DEVICE_FRIENDLY_NAME); }
/* eRender, eCapture, eAll and eConsole, eMultimedia, eCommunications count from 0 as in the header. */
JNIEXPORT jint JNICALL CA(EDataFlow_value)(JNIEnv *env, jobject e) { return ordinal(env, e); }
JNIEXPORT jint JNICALL CA(ERole_value)(JNIEnv *env, jobject e) { return ordinal(env, e); }

/* Every role has the one render endpoint; there is no capture endpoint. */
JNIEXPORT jint JNICALL CA(MMDevice_IMMDeviceEnumerator_1GetDefaultAudioEndpoint)(JNIEnv *env, jclass cls, jobject self, jobject flow, jobject role, jobject out) {
    if (ordinal(env, flow) != 0) return E_NOTFOUND;
    put_slot(env, out, &device);
    return S_OK;
}
JNIEXPORT jint JNICALL CA(MMDevice_IMMDevice_1Activate)(JNIEnv *env, jclass cls, jobject self, jobject riid, jint context, jobject params, jobject out) {
    if (memcmp(peer(env, riid), &IID_AUDIO_CLIENT, sizeof(iid)) != 0) return E_NOINTERFACE;
    struct client *c = calloc(1, sizeof(struct client));
    c->refs = 1;
    c->volume = 1.0f;
    c->render.owner = c->clock.owner = c->volume_control.owner = c;
    pthread_mutex_lock(&lock);
    c->next = clients;
    clients = c;
    pthread_mutex_unlock(&lock);
    put_slot(env, out, c);
    return S_OK;
}

/* ---- WASAPI: the audio client and its services ---- */
JNIEXPORT jint JNICALL CA(WASAPI_AUDCLNT_1E_1NOT_1STOPPED)(JNIEnv *env, jclass c) { return AUDCLNT_E_NOT_STOPPED; }
JNIEXPORT jint JNICALL CA(WASAPI_AUDCLNT_1E_1ALREADY_1INITIALIZED)(JNIEnv *env, jclass c) { return AUDCLNT_E_ALREADY_INITIALIZED; }
JNIEXPORT jobject JNICALL CA(WASAPI_IID_1IAudioClient)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_AUDIO_CLIENT); }
JNIEXPORT jobject JNICALL CA(WASAPI_IID_1IAudioRenderClient)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_AUDIO_RENDER_CLIENT); }
JNIEXPORT jobject JNICALL CA(WASAPI_IID_1IAudioClock)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_AUDIO_CLOCK); }
JNIEXPORT jobject JNICALL CA(WASAPI_IID_1ISimpleAudioVolume)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_SIMPLE_AUDIO_VOLUME); }
/* SHARED, EXCLUSIVE count from 0; the stream flags and buffer flags are bits. */
JNIEXPORT jint JNICALL CA(AUDCLNT_1SHAREMODE_value)(JNIEnv *env, jobject e) { return ordinal(env, e); }
JNIEXPORT jint JNICALL CA(AUDCLNT_1STREAMFLAGS_value)(JNIEnv *env, jobject e) { return ordinal(env, e) == 0 ? 0x00040000 : 0x00100000; }
JNIEXPORT jint JNICALL CA(AUDCLNT_1BUFFERFLAGS_value)(JNIEnv *env, jobject e) { return 1 << ordinal(env, e); }

/* The caller frees the copy with CoTaskMemFree. */
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1GetMixFormat)(JNIEnv *env, jclass cls, jobject self, jobject out) {
    waveformatextensible *f = malloc(sizeof(waveformatextensible));
    *f = MIX_FORMAT;
    put_slot(env, out, f);
    return S_OK;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1GetDevicePeriod)(JNIEnv *env, jclass cls, jobject self, jobject def, jobject min) {
    if (def != NULL) *(int64_t *)peer(env, def) = DEFAULT_PERIOD;
    if (min != NULL) *(int64_t *)peer(env, min) = MINIMUM_PERIOD;
    return S_OK;
}
/* Shared mode takes the mix format's rate, channels and frame size. */
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1Initialize)(JNIEnv *env, jclass cls, jobject self, jobject mode, jobject flags,
        jlong duration, jlong periodicity, jobject format, jobject session) {
    struct client *c = peer(env, self);
    const waveformatex *f = peer(env, format);
    if (c->initialized) return AUDCLNT_E_ALREADY_INITIALIZED;
    if (ordinal(env, mode) != 0) return AUDCLNT_E_EXCLUSIVE_MODE_NOT_ALLOWED;
    if (f == NULL) return E_POINTER;
    if (f->nSamplesPerSec != MIX_FORMAT.Format.nSamplesPerSec || f->nChannels != MIX_FORMAT.Format.nChannels
            || f->nBlockAlign != MIX_FORMAT.Format.nBlockAlign) return AUDCLNT_E_UNSUPPORTED_FORMAT;
    int64_t period = periodicity > 0 ? periodicity : DEFAULT_PERIOD;
    if (duration < 2 * period) duration = 2 * period;
    pthread_mutex_lock(&lock);
    c->rate = f->nSamplesPerSec;
    c->block_align = f->nBlockAlign;
    c->period_ns = period * 100;
    c->buffer_frames = (uint32_t)(duration * c->rate / 10000000);
    c->data = calloc(c->buffer_frames, c->block_align);
    c->since_ns = now_ns();
    c->initialized = 1;
    pthread_mutex_unlock(&lock);
    return S_OK;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1GetBufferSize)(JNIEnv *env, jclass cls, jobject self, jobject out) {
    struct client *c = peer(env, self);
    if (!c->initialized) return AUDCLNT_E_NOT_INITIALIZED;
    *(uint32_t *)peer(env, out) = c->buffer_frames;
    return S_OK;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1GetService)(JNIEnv *env, jclass cls, jobject self, jobject riid, jobject out) {
    struct client *c = peer(env, self);
    const void *id = peer(env, riid);
    struct service *s = memcmp(id, &IID_AUDIO_RENDER_CLIENT, sizeof(iid)) == 0 ? &c->render
            : memcmp(id, &IID_AUDIO_CLOCK, sizeof(iid)) == 0 ? &c->clock
            : memcmp(id, &IID_SIMPLE_AUDIO_VOLUME, sizeof(iid)) == 0 ? &c->volume_control : NULL;
    if (!c->initialized) return AUDCLNT_E_NOT_INITIALIZED;
    if (s == NULL) return E_NOINTERFACE;
    pthread_mutex_lock(&lock);
    c->refs++;
    pthread_mutex_unlock(&lock);
    put_slot(env, out, s);
    return S_OK;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1GetCurrentPadding)(JNIEnv *env, jclass cls, jobject self, jobject out) {
    struct client *c = peer(env, self);
    if (!c->initialized) return AUDCLNT_E_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    *(uint32_t *)peer(env, out) = padding(c);
    pthread_mutex_unlock(&lock);
    return S_OK;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1SetEventHandle)(JNIEnv *env, jclass cls, jobject self, jobject handle) {
    struct client *c = peer(env, self);
    struct event *e = peer(env, handle);
    if (e == NULL) return E_INVALIDARG;
    pthread_mutex_lock(&lock);
    c->event = e;
    e->client = c;
    pthread_mutex_unlock(&lock);
    return S_OK;
}
/* Start and Stop: the stream runs, or holds its clock. Start on a running stream answers
 * AUDCLNT_E_NOT_STOPPED, Stop on a stopped one S_FALSE. */
static jint run(JNIEnv *env, jobject self, int running) {
    struct client *c = peer(env, self);
    jint hr = S_OK;
    pthread_mutex_lock(&lock);
    if (!c->initialized) hr = AUDCLNT_E_NOT_INITIALIZED;
    else if (c->running == running) hr = running ? AUDCLNT_E_NOT_STOPPED : S_FALSE;
    else {
        advance(c);
        c->running = running;
        c->next_tick_ns = c->since_ns + c->period_ns;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return hr;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1Start)(JNIEnv *env, jclass cls, jobject self) { return run(env, self, 1); }
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1Stop)(JNIEnv *env, jclass cls, jobject self) { return run(env, self, 0); }
/* Empties the buffer and puts the clock back to 0; only on a stopped stream. */
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClient_1Reset)(JNIEnv *env, jclass cls, jobject self) {
    struct client *c = peer(env, self);
    jint hr = S_OK;
    pthread_mutex_lock(&lock);
    if (!c->initialized) hr = AUDCLNT_E_NOT_INITIALIZED;
    else if (c->running) hr = AUDCLNT_E_NOT_STOPPED;
    else c->written = 0, c->consumed = 0;
    pthread_mutex_unlock(&lock);
    return hr;
}
/* The free part of the buffer; what is written there is not played. */
JNIEXPORT jint JNICALL CA(WASAPI_IAudioRenderClient_1GetBuffer)(JNIEnv *env, jclass cls, jobject self, jlong frames, jobject out) {
    struct client *c = client_of(peer(env, self));
    jint hr = S_OK;
    pthread_mutex_lock(&lock);
    if (frames > c->buffer_frames - padding(c)) hr = AUDCLNT_E_BUFFER_TOO_LARGE;
    else c->requested = (uint32_t)frames;
    pthread_mutex_unlock(&lock);
    if (hr == S_OK) put_slot(env, out, c->data);
    return hr;
}
JNIEXPORT jint JNICALL CA(WASAPI_IAudioRenderClient_1ReleaseBuffer)(JNIEnv *env, jclass cls, jobject self, jlong frames, jint flags) {
    struct client *c = client_of(peer(env, self));
    jint hr = S_OK;
    pthread_mutex_lock(&lock);
    if (frames > c->requested) hr = AUDCLNT_E_INVALID_SIZE;
    else {
        advance(c);
        c->written += (uint64_t)frames;
        c->requested = 0;
    }
    pthread_mutex_unlock(&lock);
    return hr;
}
/* The clock counts frames at the stream's rate. */
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClock_1GetFrequency)(JNIEnv *env, jclass cls, jobject self, jobject out) {
    *(uint64_t *)peer(env, out) = client_of(peer(env, self))->rate;
    return S_OK;
}
/* The frames consumed (the caller asks no performance-counter time). */
JNIEXPORT jint JNICALL CA(WASAPI_IAudioClock_1GetPosition)(JNIEnv *env, jclass cls, jobject self, jobject position, jobject qpc) {
    struct client *c = client_of(peer(env, self));
    pthread_mutex_lock(&lock);
    advance(c);
    *(uint64_t *)peer(env, position) = (uint64_t)c->consumed;
    pthread_mutex_unlock(&lock);
    return S_OK;
}
JNIEXPORT jint JNICALL CA(WASAPI_ISimpleAudioVolume_1SetMasterVolume)(JNIEnv *env, jclass cls, jobject self, jfloat level, jobject context) {
    if (!(level >= 0.0f && level <= 1.0f)) return E_INVALIDARG;
    client_of(peer(env, self))->volume = level;
    return S_OK;
}

/* ---- WAVEFORMATEX, WAVEFORMATEXTENSIBLE ---- */
JNIEXPORT jshort JNICALL CA(WAVEFORMATEX_WAVE_1FORMAT_1PCM)(JNIEnv *env, jclass c) { return 1; }
JNIEXPORT jshort JNICALL CA(WAVEFORMATEX_WAVE_1FORMAT_1EXTENSIBLE)(JNIEnv *env, jclass c) { return (jshort)0xFFFE; }
JNIEXPORT jlong JNICALL CA(WAVEFORMATEX_SIZEOF)(JNIEnv *env, jclass c) { return sizeof(waveformatex); }
JNIEXPORT jint JNICALL CA(WAVEFORMATEX_nSamplesPerSec__)(JNIEnv *env, jobject self) { return (jint)((waveformatex *)peer(env, self))->nSamplesPerSec; }
JNIEXPORT jshort JNICALL CA(WAVEFORMATEX_nBlockAlign__)(JNIEnv *env, jobject self) { return (jshort)((waveformatex *)peer(env, self))->nBlockAlign; }
JNIEXPORT jlong JNICALL CA(WAVEFORMATEXTENSIBLE_SIZEOF)(JNIEnv *env, jclass c) { return sizeof(waveformatextensible); }
JNIEXPORT jobject JNICALL CA(WAVEFORMATEXTENSIBLE_Format__)(JNIEnv *env, jobject self) {
    return struct_at(env, "de/lanteno/jni/win32/coreaudio/WAVEFORMATEX", &((waveformatextensible *)peer(env, self))->Format);
}
JNIEXPORT jint JNICALL CA(WAVEFORMATEXTENSIBLE_dwChannelMask__)(JNIEnv *env, jobject self) { return (jint)((waveformatextensible *)peer(env, self))->dwChannelMask; }
JNIEXPORT jobject JNICALL CA(WAVEFORMATEXTENSIBLE_SubFormat0__)(JNIEnv *env, jobject self) {
    return struct_at(env, "de/lanteno/jni/win32/Guiddef$GUID", &((waveformatextensible *)peer(env, self))->SubFormat);
}
JNIEXPORT jobject JNICALL CA(WAVEFORMATEXTENSIBLE_KSDATAFORMAT_1SUBTYPE_1PCM)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$GUID", &KSDATAFORMAT_PCM); }
JNIEXPORT jobject JNICALL CA(WAVEFORMATEXTENSIBLE_KSDATAFORMAT_1SUBTYPE_1IEEE_1FLOAT)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$GUID", &KSDATAFORMAT_IEEE_FLOAT); }
/* SPEAKER_FRONT_LEFT 0x1 up to SPEAKER_TOP_BACK_RIGHT 0x20000, one bit each in the header's order. */
#define SPEAKER(name, bit) INT_CONSTANT(CA(WAVEFORMATEXTENSIBLE_SPEAKER_1##name), 1 << (bit))
SPEAKER(FRONT_1LEFT, 0) SPEAKER(FRONT_1RIGHT, 1) SPEAKER(FRONT_1CENTER, 2) SPEAKER(LOW_1FREQUENCY, 3)
SPEAKER(BACK_1LEFT, 4) SPEAKER(BACK_1RIGHT, 5) SPEAKER(FRONT_1LEFT_1OF_1CENTER, 6) SPEAKER(FRONT_1RIGHT_1OF_1CENTER, 7)
SPEAKER(BACK_1CENTER, 8) SPEAKER(SIDE_1LEFT, 9) SPEAKER(SIDE_1RIGHT, 10) SPEAKER(TOP_1CENTER, 11)
SPEAKER(TOP_1FRONT_1LEFT, 12) SPEAKER(TOP_1FRONT_1CENTER, 13) SPEAKER(TOP_1FRONT_1RIGHT, 14)
SPEAKER(TOP_1BACK_1LEFT, 15) SPEAKER(TOP_1BACK_1CENTER, 16) SPEAKER(TOP_1BACK_1RIGHT, 17)

/* ---- Winbase: the constants its class initializer reads, and events ---- */
INT_CONSTANT(WB(MAX_1PATH), 260)
INT_CONSTANT(WB(RESTART_1NO_1CRASH), 1)
INT_CONSTANT(WB(RESTART_1NO_1HANG), 2)
INT_CONSTANT(WB(RESTART_1NO_1PATCH), 4)
INT_CONSTANT(WB(RESTART_1NO_1REBOOT), 8)
INT_CONSTANT(WB(WAIT_1ABANDONED), WAIT_ABANDONED)
INT_CONSTANT(WB(WAIT_1OBJECT_10), WAIT_OBJECT_0)
INT_CONSTANT(WB(WAIT_1TIMEOUT), WAIT_TIMEOUT)
INT_CONSTANT(WB(WAIT_1FAILED), 0xFFFFFFFF)
INT_CONSTANT(WB(FSCTL_1LOCK_1VOLUME), 0x00090018)
INT_CONSTANT(WB(FSCTL_1DISMOUNT_1VOLUME), 0x00090020)
INT_CONSTANT(WB(IOCTL_1STORAGE_1MEDIA_1REMOVAL), 0x002D4804)
INT_CONSTANT(WB(IOCTL_1STORAGE_1EJECT_1MEDIA), 0x002D4808)
INT_CONSTANT(WB(IOCTL_1STORAGE_1QUERY_1PROPERTY), 0x002D1400)
INT_CONSTANT(WB(IOCTL_1STORAGE_1GET_1HOTPLUG_1INFO), 0x002D0C14)

JNIEXPORT jobject JNICALL WB(CreateEvent)(JNIEnv *env, jclass cls, jobject attributes, jint manual, jint initial, jstring name) {
    struct event *e = calloc(1, sizeof(struct event));
    e->manual = manual != 0;
    e->signalled = initial != 0;
    return handle_at(env, e);
}
/* An event set on an audio client is signalled at each device period while its stream runs or is
 * stopped with frames in its buffer (once, however many periods went by unwaited); an auto-reset
 * event is cleared by the wait it ends. */
JNIEXPORT jint JNICALL WB(WaitForSingleObject)(JNIEnv *env, jclass cls, jobject handle, jint millis) {
    struct event *e = peer(env, handle);
    int64_t deadline = millis == INFINITE ? INT64_MAX : now_ns() + (int64_t)millis * 1000000;
    jint result;
    pthread_mutex_lock(&lock);
    for (;;) {
        int64_t now = now_ns(), wake = deadline;
        struct client *c = e->client;
        int ticking = c != NULL && (c->running || padding(c) > 0);
        if (ticking && now >= c->next_tick_ns) {
            c->next_tick_ns += c->period_ns;
            if (c->next_tick_ns <= now) c->next_tick_ns = now + c->period_ns;
            e->signalled = 1;
        }
        if (e->signalled) {
            e->signalled = e->manual;
            result = WAIT_OBJECT_0;
            break;
        }
        if (now >= deadline) {
            result = WAIT_TIMEOUT;
            break;
        }
        if (ticking && c->next_tick_ns < wake) wake = c->next_tick_ns;
        struct timespec ts = {wake / 1000000000, wake % 1000000000};
        pthread_cond_timedwait(&changed, &lock, &ts);
    }
    pthread_mutex_unlock(&lock);
    return result;
}
JNIEXPORT jint JNICALL WB(CloseHandle)(JNIEnv *env, jclass cls, jobject handle) {
    struct event *e = peer(env, handle);
    pthread_mutex_lock(&lock);
    if (e->client != NULL) e->client->event = NULL;
    pthread_mutex_unlock(&lock);
    free(e);
    return 1;
}

/* ---- Avrt: the render thread is registered for its task; its priority stays as it is ---- */
static int task;
JNIEXPORT jobject JNICALL Java_de_lanteno_media_player_windows_win32_Avrt_AvSetMmThreadCharacteristics(JNIEnv *env, jclass cls, jstring name, jobject index) {
    *(uint32_t *)peer(env, index) = 1;
    return handle_at(env, &task);
}
JNIEXPORT jint JNICALL Java_de_lanteno_media_player_windows_win32_Avrt_AvRevertMmThreadCharacteristics(JNIEnv *env, jclass cls, jobject handle) { return 1; }
