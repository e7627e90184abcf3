/*
 * Stand-in for the Windows part of the maker's libjni (de.lanteno.jni.win32, the binding of the
 * Windows host API), which is not here. The program takes every system but macOS for Windows in a
 * few places; on Linux it reaches FileApi and the shell calls of Win32OSService. MediaTool asks
 * GetDriveType whether a file lies on a local or a network drive: GetDriveType tells a path on a
 * network file system (remote) from a local one (fixed); GetLogicalDrives reports no drive.
 * Win32OSService runs its shell calls on a thread with COM initialized (CoInitializeEx succeeds,
 * CoUninitialize does nothing): Open With asks SHAssocEnumHandlers for the handlers of a file type
 * and gets an enumerator that holds none (no handler is registered for any type here), and Show in
 * file manager builds the id lists of the item and its folder (an item for each path part) and
 * asks SHOpenFolderAndSelectItems, which shows nothing (there is no file manager here: E_FAIL). Constants, interface ids and enum values have the values of
 * the Windows headers. The volume service's device window is not stood in for: off macOS and
 * Windows the program registers its volumes through RootsIndexer. IUnknown_Release hands the audio
 * output's objects to wasapi.c. Built with jni.c into libjni by stubs/native/build.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <sys/vfs.h>

#define W32(name) Java_de_lanteno_jni_win32_##name
#define CONSTANT(cls, name, value) JNIEXPORT jint JNICALL W32(cls##_##name)(JNIEnv *env, jclass c) { return (jint)(value); }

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

struct named { const char *name; int value; };
static const struct named NAMES[] = {
    {"DRIVE_UNKNOWN", 0}, {"DRIVE_NO_ROOT_DIR", 1}, {"DRIVE_REMOVABLE", 2}, {"DRIVE_FIXED", 3},
    {"DRIVE_REMOTE", 4}, {"DRIVE_CDROM", 5}, {"DRIVE_RAMDISK", 6}, {NULL, 0}
};

/* The header value of an enum constant's name (value() of the binding's IntEnums). */
static jint named_value(JNIEnv *env, jobject e, const struct named *v) {
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, c, "name", "()Ljava/lang/String;");
    jstring js = (jstring)(*env)->CallObjectMethod(env, e, m);
    const char *n = (*env)->GetStringUTFChars(env, js, NULL);
    while (v->name != NULL && strcmp(v->name, n) != 0) v++;
    if (v->name == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"), n);
    }
    (*env)->ReleaseStringUTFChars(env, js, n);
    return v->value;
}

JNIEXPORT jint JNICALL W32(FileApi_00024DriveType_value)(JNIEnv *env, jobject e) { return named_value(env, e, NAMES); }

/* ---- WinError, Objbase: COM is there and does nothing ---- */
CONSTANT(WinError, NO_1ERROR, 0)
CONSTANT(WinError, ERROR_1BAD_1DEVICE, 1200)
CONSTANT(WinError, ERROR_1CONNECTION_1UNAVAIL, 1201)
CONSTANT(WinError, ERROR_1NO_1NET_1OR_1BAD_1PATH, 1203)
CONSTANT(WinError, ERROR_1NO_1NETWORK, 1222)
CONSTANT(WinError, ERROR_1NOT_1CONNECTED, 2250)
CONSTANT(WinError, S_1OK, 0)
CONSTANT(WinError, S_1FALSE, 1)
CONSTANT(WinError, INPLACE_1S_1TRUNCATED, 0x000401A0)
CONSTANT(Objbase, CLSCTX_1ALL, 0x17)
CONSTANT(Objbase, CLSCTX_1INPROC_1SERVER, 0x1)

JNIEXPORT jint JNICALL W32(Objbase_CoInitializeEx)(JNIEnv *env, jclass c, jobject reserved, jint coinit) { return 0; }
JNIEXPORT void JNICALL W32(Objbase_CoUninitialize)(JNIEnv *env, jclass c) { }

static const struct named COINIT_NAMES[] = {
    {"COINIT_MULTITHREADED", 0}, {"COINIT_APARTMENTTHREADED", 2}, {"COINIT_DISABLE_OLE1DDE", 4},
    {"COINIT_SPEED_OVER_MEMORY", 8}, {NULL, 0}
};
JNIEXPORT jint JNICALL W32(COINIT_value)(JNIEnv *env, jobject e) { return named_value(env, e, COINIT_NAMES); }

/* ---- Shobjidl, Unknwn: no handler for any file type ---- */
static const struct named ASSOC_NAMES[] = { {"ASSOC_FILTER_NONE", 0}, {"ASSOC_FILTER_RECOMMENDED", 1}, {NULL, 0} };
JNIEXPORT jint JNICALL W32(Shobjidl_00024ASSOC_1FILTER_value)(JNIEnv *env, jobject e) { return named_value(env, e, ASSOC_NAMES); }

typedef struct { uint32_t d1; uint16_t d2, d3; uint8_t d4[8]; } guid;
static const guid IID_DATA_OBJECT = {0x0000010e, 0x0000, 0x0000, {0xC0, 0, 0, 0, 0, 0, 0, 0x46}};
static const guid CLSID_FILE_OPEN_DIALOG = {0xDC1C5A9C, 0xE88A, 0x4DDE, {0xA5, 0xA1, 0x60, 0xF8, 0x2A, 0x20, 0xAE, 0xF7}};
static const guid IID_FILE_DIALOG = {0x42F85136, 0xDB7E, 0x439C, {0x85, 0xF1, 0xE4, 0x07, 0x5D, 0x13, 0x5F, 0xC8}};
static const guid IID_SHELL_ITEM = {0x43826D1E, 0xE718, 0x42EE, {0xBC, 0x55, 0xA1, 0xE2, 0x61, 0xC3, 0x7B, 0xFE}};

/* A struct or pointer class of the binding (its (long) constructor) viewing the address, e.g. a
 * Guiddef struct viewing an id; wasapi.c and wincrypt.c make theirs with it too. */
jobject struct_at(JNIEnv *env, const char *name, const void *address) {
    jclass c = (*env)->FindClass(env, name);
    jmethodID init = c == NULL ? NULL : (*env)->GetMethodID(env, c, "<init>", "(J)V");
    return init == NULL ? NULL : (*env)->NewObject(env, c, init, (jlong)(intptr_t)address);
}
JNIEXPORT jobject JNICALL W32(Shobjidl_IID_1IDataObject)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_DATA_OBJECT); }
JNIEXPORT jobject JNICALL W32(Shobjidl_CLSID_1FileOpenDialog)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$CLSID", &CLSID_FILE_OPEN_DIALOG); }
JNIEXPORT jobject JNICALL W32(Shobjidl_IID_1IFileDialog)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_FILE_DIALOG); }
JNIEXPORT jobject JNICALL W32(Shobjidl_IID_1IShellItem)(JNIEnv *env, jclass c) { return struct_at(env, "de/lanteno/jni/win32/Guiddef$IID", &IID_SHELL_ITEM); }

/* The address a NativeObject (Pointer, PPointer, LongPointer) holds; wasapi.c reads it too. */
void *peer(JNIEnv *env, jobject o) {
    if (o == NULL) return NULL;
    jclass c = (*env)->FindClass(env, "de/lanteno/jni/NativeObject");
    return (void *)(intptr_t)(*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, "peer", "J"));
}

/* The one enumerator handed out: it holds no handler. */
static int empty_enum;

JNIEXPORT jint JNICALL W32(Shobjidl_SHAssocEnumHandlers)(JNIEnv *env, jclass c, jstring ext, jint filter, jobject ppenum) {
    *(void **)peer(env, ppenum) = &empty_enum;
    return 0;
}
/* Nothing fetched: S_FALSE. */
JNIEXPORT jint JNICALL W32(Shobjidl_IEnumAssocHandlers_1Next)(JNIEnv *env, jclass c, jobject self, jlong celt, jobject rgelt, jobject fetched) {
    *(void **)peer(env, rgelt) = NULL;
    if (fetched != NULL) *(long *)peer(env, fetched) = 0;
    return 1;
}
/* The audio output's objects (wasapi.c) count their references; the shell's hold none. */
long audio_release(void *object);
JNIEXPORT jlong JNICALL W32(Unknwn_IUnknown_1Release)(JNIEnv *env, jclass c, jobject self) {
    long refs = audio_release(peer(env, self));
    return refs < 0 ? 0 : refs;
}

/* ---- Shlobj: id lists of paths; no file manager to show them in ---- */
/* An id list is a row of items, each a 16-bit size (its own two bytes included) and the bytes of one
 * path part, ended by a size of 0 (SHITEMID, packed). */
#include <stdlib.h>
static uint16_t il_size(const uint8_t *p) { uint16_t cb; memcpy(&cb, p, 2); return cb; }
static void il_set_size(uint8_t *p, uint16_t cb) { memcpy(p, &cb, 2); }
static const uint8_t *il_last(const uint8_t *p) {
    const uint8_t *last = p;
    while (il_size(p) != 0) { last = p; p += il_size(p); }
    return last;
}
/* new Pointer<ITEMIDLIST>(addr), or null for NULL. */
static jobject il_pointer(JNIEnv *env, const void *addr) {
    if (addr == NULL) return NULL;
    jclass pc = (*env)->FindClass(env, "de/lanteno/jni/Pointer");
    jclass tc = (*env)->FindClass(env, "de/lanteno/jni/win32/Shlobj$ITEMIDLIST");
    jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "(JLjava/lang/Class;)V");
    return (*env)->NewObject(env, pc, init, (jlong)(intptr_t)addr, tc);
}

JNIEXPORT jlong JNICALL W32(Shlobj_00024ITEMIDLIST_SIZEOF)(JNIEnv *env, jclass c) { return 3; /* USHORT cb, BYTE abID[1] */ }

/* One item for each part of the path. */
JNIEXPORT jint JNICALL W32(Shlobj_SHParseDisplayName)(JNIEnv *env, jclass c, jstring name, jobject pbc, jobject ppidl, jint in, jobject out) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    size_t n = strlen(path);
    uint8_t *list = malloc(3 * n + 2), *q = list;
    for (const char *s = path; *s != 0; ) {
        size_t len = strcspn(s, "/");
        if (len > 0) { il_set_size(q, (uint16_t)(len + 2)); memcpy(q + 2, s, len); q += len + 2; }
        s += len + (s[len] == '/');
    }
    il_set_size(q, 0);
    (*env)->ReleaseStringUTFChars(env, name, path);
    *(void **)peer(env, ppidl) = list;
    return 0;
}
JNIEXPORT jobject JNICALL W32(Shlobj_ILFindLastID)(JNIEnv *env, jclass c, jobject pidl) { return il_pointer(env, il_last(peer(env, pidl))); }
JNIEXPORT jobject JNICALL W32(Shlobj_ILCloneChild)(JNIEnv *env, jclass c, jobject pidl) {
    const uint8_t *p = peer(env, pidl);
    uint16_t cb = il_size(p);
    uint8_t *copy = malloc(cb + 2);
    memcpy(copy, p, cb);
    il_set_size(copy + cb, 0);
    return il_pointer(env, copy);
}
JNIEXPORT jint JNICALL W32(Shlobj_ILRemoveLastID)(JNIEnv *env, jclass c, jobject pidl) {
    uint8_t *p = peer(env, pidl);
    if (il_size(p) == 0) return 0;
    il_set_size((uint8_t *)il_last(p), 0);
    return 1;
}
JNIEXPORT void JNICALL W32(Shlobj_ILFree)(JNIEnv *env, jclass c, jobject pidl) { free(peer(env, pidl)); }
/* There is no file manager to open: nothing is shown (E_FAIL). */
JNIEXPORT jint JNICALL W32(Shlobj_SHOpenFolderAndSelectItems)(JNIEnv *env, jclass c, jobject folder, jint cidl, jobject items, jint flags) {
    return (jint)0x80004005;
}
