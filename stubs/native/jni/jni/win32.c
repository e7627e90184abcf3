/*
 * Stand-in for the Windows part of the maker's libjni (de.lanteno.jni.win32, the binding of the
 * Windows host API), which is not here. The program takes every system but macOS for Windows in a
 * few places; on Linux the one it reaches is FileApi: MediaTool asks GetDriveType whether a file
 * lies on a local or a network drive. GetDriveType tells a path on a network file system (remote)
 * from a local one (fixed); GetLogicalDrives reports no drive. Constants have the values of the
 * Windows headers. The volume service's device window is not stood in for: off macOS and Windows
 * the program registers its volumes through RootsIndexer. Built with jni.c into libjni by
 * stubs/native/build.sh.
 */
#include <jni.h>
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

/* value() of a DriveType constant: the header value of its name. */
JNIEXPORT jint JNICALL W32(FileApi_00024DriveType_value)(JNIEnv *env, jobject e) {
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
