/*
 * Stand-in for the Windows part of the maker's libjni (de.lanteno.jni.win32: Winuser, Winbase,
 * FileApi, WNDCLASSEX, MSG, the binding of the Windows host API), which is not here. The program
 * takes every system but macOS for Windows, and its volume service opens a hidden device
 * notification window at start (DeviceNotificationWindow). This is the least of the window system
 * that lets that code run: registered window classes, window handles, a message queue per thread
 * whose GetMessage waits until a message is posted or the thread's window is destroyed (WM_QUIT),
 * and DispatchMessage calling the window procedure with the callback object handed in at
 * CreateWindowEx. There are no devices: GetLogicalDrives reports no drive, so no notification
 * arrives, and the GUID_IO_* constants are placeholders; GetDriveType tells a path on a network
 * file system (remote) from a local one (fixed). Other constants have the values of the
 * Windows headers. Built with jni.c into libjni by stubs/native/build.sh.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/vfs.h>

#define PTR(a) ((void *)(intptr_t)(a))
#define ADDR(p) ((jlong)(intptr_t)(p))
#define W32(name) Java_de_lanteno_jni_win32_##name
#define CONSTANT(cls, name, value) JNIEXPORT jint JNICALL W32(cls##_##name)(JNIEnv *env, jclass c) { return (jint)(value); }

#define WM_CREATE 0x0001
#define WM_DESTROY 0x0002
#define WM_QUIT 0x0012
#define ERROR_INVALID_PARAMETER 87
#define ERROR_MOD_NOT_FOUND 126
#define ERROR_INVALID_WINDOW_HANDLE 1400
#define ERROR_CANNOT_FIND_WND_CLASS 1407
#define ERROR_CLASS_ALREADY_EXISTS 1410

typedef intptr_t (*WNDPROC)(void *hwnd, unsigned msg, intptr_t wParam, intptr_t lParam);

/* The two structures the Java side allocates by SIZEOF, laid out as in the Windows headers. */
typedef struct {
    unsigned cbSize, style;
    WNDPROC lpfnWndProc;
    int cbClsExtra, cbWndExtra;
    void *hInstance, *hIcon, *hCursor, *hbrBackground;
    const char *lpszMenuName, *lpszClassName;
    void *hIconSm;
} WNDCLASSEX;
typedef struct {
    void *hwnd;
    unsigned message;
    intptr_t wParam, lParam;
    unsigned time;
    int32_t pt[2];
} MSG;

struct wndclass { char *name; WNDPROC proc; struct wndclass *next; };
struct message { MSG msg; struct message *next; };
struct queue { pthread_t thread; struct message *head, *tail; int quit; struct queue *next; };
struct window { WNDPROC proc; jobject callback; struct queue *queue; int destroyed; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t posted = PTHREAD_COND_INITIALIZER;
static struct wndclass *classes;
static int class_count;
static struct queue *queues;
static JavaVM *jvm;
static __thread int last_error;
static char module_handle;

/* The calling thread's message queue (made on first use); call with lock held. */
static struct queue *thread_queue(void) {
    struct queue *q;
    for (q = queues; q != NULL; q = q->next) {
        if (pthread_equal(q->thread, pthread_self())) return q;
    }
    q = calloc(1, sizeof(*q));
    q->thread = pthread_self();
    q->next = queues;
    queues = q;
    return q;
}

static void *peer(JNIEnv *env, jobject o) {
    if (o == NULL) return NULL;
    jclass c = (*env)->FindClass(env, "de/lanteno/jni/NativeObject");
    jfieldID f = (*env)->GetFieldID(env, c, "peer", "J");
    (*env)->DeleteLocalRef(env, c);
    return PTR((*env)->GetLongField(env, o, f));
}

/* new Pointer<type>(addr), or null for a NULL address. */
static jobject typed_pointer_of(JNIEnv *env, intptr_t addr, const char *type) {
    if (addr == 0) return NULL;
    jclass pc = (*env)->FindClass(env, "de/lanteno/jni/Pointer");
    jclass oc = (*env)->FindClass(env, type);
    jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "(JLjava/lang/Class;)V");
    jobject p = (*env)->NewObject(env, pc, init, (jlong)addr, oc);
    (*env)->DeleteLocalRef(env, pc);
    (*env)->DeleteLocalRef(env, oc);
    return p;
}
#define pointer_of(env, addr) typed_pointer_of(env, addr, "java/lang/Void")

/* The class procedure that getWindowProc0 hands out: calls the window's WNDCLASSEX.WindowProc. */
static intptr_t window_proc(void *hwnd, unsigned msg, intptr_t wParam, intptr_t lParam) {
    struct window *w = hwnd;
    JNIEnv *env;
    if (w->callback == NULL || (*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return 0;
    jclass c = (*env)->GetObjectClass(env, w->callback);
    jmethodID m = (*env)->GetMethodID(env, c, "WindowProc",
            "(Lde/lanteno/jni/Pointer;SLde/lanteno/jni/Pointer;Lde/lanteno/jni/Pointer;)J");
    (*env)->DeleteLocalRef(env, c);
    if (m == NULL) return 0;
    return (intptr_t)(*env)->CallLongMethod(env, w->callback, m, pointer_of(env, (intptr_t)hwnd), (jshort)msg,
            pointer_of(env, wParam), pointer_of(env, lParam));
}

/* ---- Winbase ---- */
CONSTANT(Winbase, MAX_1PATH, 260)
CONSTANT(Winbase, RESTART_1NO_1CRASH, 1)
CONSTANT(Winbase, RESTART_1NO_1HANG, 2)
CONSTANT(Winbase, RESTART_1NO_1PATCH, 4)
CONSTANT(Winbase, RESTART_1NO_1REBOOT, 8)
CONSTANT(Winbase, WAIT_1ABANDONED, 0x80)
CONSTANT(Winbase, WAIT_1OBJECT_10, 0)
CONSTANT(Winbase, WAIT_1TIMEOUT, 0x102)
CONSTANT(Winbase, WAIT_1FAILED, 0xFFFFFFFF)
CONSTANT(Winbase, FSCTL_1LOCK_1VOLUME, 0x00090018)
CONSTANT(Winbase, FSCTL_1DISMOUNT_1VOLUME, 0x00090020)
CONSTANT(Winbase, IOCTL_1STORAGE_1MEDIA_1REMOVAL, 0x002D4804)
CONSTANT(Winbase, IOCTL_1STORAGE_1EJECT_1MEDIA, 0x002D4808)
CONSTANT(Winbase, IOCTL_1STORAGE_1QUERY_1PROPERTY, 0x002D1400)
CONSTANT(Winbase, IOCTL_1STORAGE_1GET_1HOTPLUG_1INFO, 0x002D0C14)

JNIEXPORT jint JNICALL W32(Winbase_GetLastError)(JNIEnv *env, jclass c) { return last_error; }

/* The program's own module is the only one there is. */
JNIEXPORT jobject JNICALL W32(Winbase_GetModuleHandle)(JNIEnv *env, jclass c, jstring name) {
    if (name != NULL) {
        last_error = ERROR_MOD_NOT_FOUND;
        return NULL;
    }
    return pointer_of(env, (intptr_t)&module_handle);
}

/* ---- FileApi: no drives ---- */
CONSTANT(FileApi, FILE_1SHARE_1READ, 1)
CONSTANT(FileApi, FILE_1SHARE_1WRITE, 2)
CONSTANT(FileApi, FILE_1SHARE_1DELETE, 4)
CONSTANT(FileApi, GENERIC_1READ, 0x80000000)
CONSTANT(FileApi, GENERIC_1WRITE, 0x40000000)
CONSTANT(FileApi, CREATE_1NEW, 1)
CONSTANT(FileApi, CREATE_1ALWAYS, 2)
CONSTANT(FileApi, OPEN_1EXISTING, 3)
CONSTANT(FileApi, OPEN_1ALWAYS, 4)
CONSTANT(FileApi, TRUNCATE_1EXISTING, 5)
CONSTANT(FileApi, GetLogicalDrives, 0)

/* DRIVE_NO_ROOT_DIR for a path that is not there, DRIVE_REMOTE on NFS or SMB/CIFS, else DRIVE_FIXED. */
JNIEXPORT jint JNICALL W32(FileApi_GetDriveType)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct statfs fs;
    int ok = statfs(p, &fs) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return 1;
    switch ((unsigned long)fs.f_type) {
        case 0x6969: case 0x517B: case 0xFF534D42: case 0xFE534D42: return 4;
        default: return 3;
    }
}

/* ---- Winuser ---- */
static unsigned char guids[10][16] = {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}};
#define GUID(name, i) JNIEXPORT jobject JNICALL W32(Winuser_##name)(JNIEnv *env, jclass c) { return typed_pointer_of(env, (intptr_t)guids[i], "de/lanteno/jni/win32/Guiddef$GUID"); }
GUID(GUID_1IO_1MEDIA_1ARRIVAL, 0)
GUID(GUID_1IO_1MEDIA_1EJECT_1REQUEST, 1)
GUID(GUID_1IO_1MEDIA_1REMOVAL, 2)
GUID(GUID_1IO_1VOLUME_1MOUNT, 3)
GUID(GUID_1IO_1VOLUME_1DISMOUNT, 4)
GUID(GUID_1IO_1VOLUME_1DISMOUNT_1FAILED, 5)
GUID(GUID_1IO_1VOLUME_1LOCK, 6)
GUID(GUID_1IO_1VOLUME_1LOCK_1FAILED, 7)
GUID(GUID_1IO_1VOLUME_1UNLOCK, 8)
GUID(GUID_1IO_1VOLUME_1PHYSICAL_1CONFIGURATION_1CHANGE, 9)

JNIEXPORT jobject JNICALL W32(Winuser_HWND_1MESSAGE)(JNIEnv *env, jclass c) { return pointer_of(env, -3); }
CONSTANT(Winuser, DEVICE_1NOTIFY_1WINDOW_1HANDLE, 0)
CONSTANT(Winuser, DEVICE_1NOTIFY_1SERVICE_1HANDLE, 1)
CONSTANT(Winuser, DEVICE_1NOTIFY_1ALL_1INTERFACE_1CLASSES, 4)

struct named { const char *name; int value; };
static const struct named NAMES[] = {
    {"WM_CREATE", WM_CREATE}, {"WM_CLOSE", 0x0010}, {"WM_DESTROY", WM_DESTROY}, {"WM_DEVICECHANGE", 0x0219},
    {"WM_DWMNCRENDERINGCHANGED", 0x031F}, {"WM_QUERYENDSESSION", 0x0011}, {"WM_ENDSESSION", 0x0016},
    {"WS_EX_TOPMOST", 0x00000008},
    {"DRIVE_UNKNOWN", 0}, {"DRIVE_NO_ROOT_DIR", 1}, {"DRIVE_REMOVABLE", 2}, {"DRIVE_FIXED", 3},
    {"DRIVE_REMOTE", 4}, {"DRIVE_CDROM", 5}, {"DRIVE_RAMDISK", 6}, {NULL, 0}
};

/* value() of an enum constant: the header value of its name. */
static jint named_value(JNIEnv *env, jobject e) {
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, c, "name", "()Ljava/lang/String;");
    jstring js = (jstring)(*env)->CallObjectMethod(env, e, m);
    const char *n = (*env)->GetStringUTFChars(env, js, NULL);
    const struct named *v = NAMES;
    while (v->name != NULL && strcmp(v->name, n) != 0) v++;
    if (v->name == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"), n);
    }
    (*env)->ReleaseStringUTFChars(env, js, n);
    return v->value;
}
JNIEXPORT jint JNICALL W32(Winuser_00024WindowMessage_value)(JNIEnv *env, jobject e) { return named_value(env, e); }
JNIEXPORT jint JNICALL W32(Winuser_00024ExtWindowStyle_value)(JNIEnv *env, jobject e) { return named_value(env, e); }
JNIEXPORT jint JNICALL W32(FileApi_00024DriveType_value)(JNIEnv *env, jobject e) { return named_value(env, e); }

JNIEXPORT jshort JNICALL W32(Winuser_RegisterClassEx)(JNIEnv *env, jclass c, jobject ptr) {
    WNDCLASSEX *wc = peer(env, ptr);
    if (wc == NULL || wc->cbSize != sizeof(WNDCLASSEX) || wc->lpszClassName == NULL) {
        last_error = ERROR_INVALID_PARAMETER;
        return 0;
    }
    pthread_mutex_lock(&lock);
    struct wndclass *k;
    for (k = classes; k != NULL && strcmp(k->name, wc->lpszClassName) != 0; k = k->next);
    int atom = 0;
    if (k != NULL) {
        last_error = ERROR_CLASS_ALREADY_EXISTS;
    } else {
        k = calloc(1, sizeof(*k));
        k->name = strdup(wc->lpszClassName);
        k->proc = wc->lpfnWndProc;
        k->next = classes;
        classes = k;
        atom = 0xC000 + class_count++;
    }
    pthread_mutex_unlock(&lock);
    return (jshort)atom;
}

/* A window of a registered class owned by the calling thread; lpParam is the callback
 * (WNDCLASSEX.WindowProc.createGlobalRef). It gets WM_CREATE before this returns. */
JNIEXPORT jobject JNICALL W32(Winuser_CreateWindowEx)(JNIEnv *env, jclass c, jint exStyle, jstring className,
        jstring windowName, jint style, jint x, jint y, jint width, jint height, jobject parent, jobject menu,
        jobject instance, jobject param) {
    const char *name = (*env)->GetStringUTFChars(env, className, NULL);
    pthread_mutex_lock(&lock);
    struct wndclass *k;
    for (k = classes; k != NULL && strcmp(k->name, name) != 0; k = k->next);
    struct window *w = NULL;
    if (k == NULL) {
        last_error = ERROR_CANNOT_FIND_WND_CLASS;
    } else {
        w = calloc(1, sizeof(*w));
        w->proc = k->proc;
        w->callback = peer(env, param);
        w->queue = thread_queue();
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, className, name);
    if (w == NULL) return NULL;
    (*env)->GetJavaVM(env, &jvm);
    w->proc(w, WM_CREATE, 0, 0);
    return pointer_of(env, (intptr_t)w);
}

JNIEXPORT jlong JNICALL W32(Winuser_DefWindowProc)(JNIEnv *env, jclass c, jobject hwnd, jshort msg, jobject wParam, jobject lParam) {
    return 0;
}

JNIEXPORT jint JNICALL W32(Winuser_PostMessage)(JNIEnv *env, jclass c, jobject hwnd, jshort msg, jobject wParam, jobject lParam) {
    struct window *w = peer(env, hwnd);
    int ok = 0;
    pthread_mutex_lock(&lock);
    if (w == NULL || w->destroyed) {
        last_error = ERROR_INVALID_WINDOW_HANDLE;
    } else {
        struct message *m = calloc(1, sizeof(*m));
        m->msg.hwnd = w;
        m->msg.message = (unsigned short)msg;
        m->msg.wParam = (intptr_t)peer(env, wParam);
        m->msg.lParam = (intptr_t)peer(env, lParam);
        if (w->queue->tail != NULL) w->queue->tail->next = m; else w->queue->head = m;
        w->queue->tail = m;
        pthread_cond_broadcast(&posted);
        ok = 1;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT void JNICALL W32(Winuser_PostQuitMessage)(JNIEnv *env, jclass c, jint exitCode) {
    pthread_mutex_lock(&lock);
    thread_queue()->quit = 1;
    pthread_cond_broadcast(&posted);
    pthread_mutex_unlock(&lock);
}

/* Sends WM_DESTROY to the window, then drops its callback. */
JNIEXPORT jint JNICALL W32(Winuser_DestroyWindow)(JNIEnv *env, jclass c, jobject hwnd) {
    struct window *w = peer(env, hwnd);
    if (w == NULL || w->destroyed) {
        last_error = ERROR_INVALID_WINDOW_HANDLE;
        return 0;
    }
    w->proc(w, WM_DESTROY, 0, 0);
    w->destroyed = 1;
    if (w->callback != NULL) (*env)->DeleteGlobalRef(env, w->callback);
    w->callback = NULL;
    return 1;
}

/* Waits for the next message posted to the calling thread's windows (the window filter is not
 * applied); 0 once PostQuitMessage was called and the queue is empty. */
JNIEXPORT jint JNICALL W32(Winuser_GetMessage)(JNIEnv *env, jclass c, jobject lpMsg, jobject hwnd, jshort min, jshort max) {
    MSG *out = peer(env, lpMsg);
    pthread_mutex_lock(&lock);
    struct queue *q = thread_queue();
    while (q->head == NULL && !q->quit) pthread_cond_wait(&posted, &lock);
    int ret = 0;
    if (q->head != NULL) {
        struct message *m = q->head;
        q->head = m->next;
        if (q->head == NULL) q->tail = NULL;
        *out = m->msg;
        free(m);
        ret = 1;
    } else {
        q->quit = 0;
        memset(out, 0, sizeof(*out));
        out->message = WM_QUIT;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jobject JNICALL W32(Winuser_TranslateMessage)(JNIEnv *env, jclass c, jobject lpMsg) { return NULL; }

JNIEXPORT jobject JNICALL W32(Winuser_DispatchMessage)(JNIEnv *env, jclass c, jobject lpMsg) {
    MSG *m = peer(env, lpMsg);
    struct window *w = m->hwnd;
    if (w == NULL || w->destroyed) return NULL;
    return pointer_of(env, w->proc(w, m->message, m->wParam, m->lParam));
}

/* ---- WNDCLASSEX and MSG ---- */
JNIEXPORT jlong JNICALL W32(WNDCLASSEX_SIZEOF)(JNIEnv *env, jclass c) { return sizeof(WNDCLASSEX); }
JNIEXPORT jlong JNICALL W32(MSG_SIZEOF)(JNIEnv *env, jclass c) { return sizeof(MSG); }
JNIEXPORT void JNICALL W32(WNDCLASSEX_cbSize__S)(JNIEnv *env, jobject self, jshort v) {
    ((WNDCLASSEX *)peer(env, self))->cbSize = (unsigned short)v;
}
JNIEXPORT void JNICALL W32(WNDCLASSEX_hInstance__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject v) {
    ((WNDCLASSEX *)peer(env, self))->hInstance = peer(env, v);
}
JNIEXPORT void JNICALL W32(WNDCLASSEX_lpszClassName__Lde_lanteno_jni_BytePointer_2)(JNIEnv *env, jobject self, jobject v) {
    ((WNDCLASSEX *)peer(env, self))->lpszClassName = peer(env, v);
}
JNIEXPORT void JNICALL W32(WNDCLASSEX_lpfnWndProc__Lde_lanteno_jni_Pointer_2)(JNIEnv *env, jobject self, jobject v) {
    ((WNDCLASSEX *)peer(env, self))->lpfnWndProc = (WNDPROC)peer(env, v);
}
JNIEXPORT jobject JNICALL W32(WNDCLASSEX_getWindowProc0)(JNIEnv *env, jclass c) {
    return pointer_of(env, (intptr_t)window_proc);
}
JNIEXPORT jobject JNICALL W32(WNDCLASSEX_createGlobalRef0)(JNIEnv *env, jclass c, jobject windowProc) {
    return pointer_of(env, (intptr_t)(*env)->NewGlobalRef(env, windowProc));
}
