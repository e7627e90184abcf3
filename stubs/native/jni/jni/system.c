/*
 * Stand-in for the machine-information part of the maker's libjni (de.lanteno.jni.system
 * MachineImpl and NIC), which is not here. It reads what Linux tells of this machine: vendor and
 * model from /sys/class/dmi/id (with no DMI table, the kernel's name and the machine type), the
 * platform UUID from /sys/class/dmi/id/product_uuid (where that is not readable, the system's
 * /etc/machine-id), and the network interfaces that have a device (physical ones) with their
 * addresses from /sys/class/net. None is marked primary. What only the machine-info dialog asks
 * (serial numbers, hard drives) is absent. Built with jni.c into libjni by stubs/native/build.sh.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/utsname.h>

#define SYS(name) Java_de_lanteno_jni_system_##name

JNIEXPORT void JNICALL SYS(NIC_initIDs)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL SYS(HardDrive_initIDs)(JNIEnv *env, jclass c) {}

/* One instance serves all; nothing is held open. */
JNIEXPORT jlong JNICALL SYS(MachineImpl_createInstance)(JNIEnv *env, jclass c) { return 1; }
JNIEXPORT jlong JNICALL SYS(MachineImpl_close)(JNIEnv *env, jclass c, jlong handle) { return 0; }

/* The first line of a file (at most n-1 bytes); 0 when it cannot be read or is empty. */
static size_t read_line(const char *path, char *buf, size_t n) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    size_t len = fgets(buf, (int)n, f) != NULL ? strcspn(buf, "\n") : 0;
    fclose(f);
    buf[len] = 0;
    return len;
}

static jbyteArray bytes_of(JNIEnv *env, const char *s, size_t len) {
    if (len == 0) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)s);
    return a;
}

static jbyteArray file_bytes(JNIEnv *env, const char *path) {
    char buf[256];
    size_t len = read_line(path, buf, sizeof(buf));
    return bytes_of(env, buf, len);
}

/* The DMI entry, or the uname field where there is no DMI table. */
static jbyteArray dmi_or_uname(JNIEnv *env, const char *path, int model) {
    jbyteArray a = file_bytes(env, path);
    struct utsname u;
    if (a != NULL || uname(&u) != 0) return a;
    const char *s = model ? u.machine : u.sysname;
    return bytes_of(env, s, strlen(s));
}
JNIEXPORT jbyteArray JNICALL SYS(MachineImpl_getVendor)(JNIEnv *env, jclass c, jlong h) {
    return dmi_or_uname(env, "/sys/class/dmi/id/sys_vendor", 0);
}
JNIEXPORT jbyteArray JNICALL SYS(MachineImpl_getModel)(JNIEnv *env, jclass c, jlong h) {
    return dmi_or_uname(env, "/sys/class/dmi/id/product_name", 1);
}

JNIEXPORT jbyteArray JNICALL SYS(MachineImpl_getPlatformUUID)(JNIEnv *env, jclass c, jlong h) {
    char buf[64], id[40];
    size_t len = read_line("/sys/class/dmi/id/product_uuid", buf, sizeof(buf));
    if (len > 0) return bytes_of(env, buf, len);
    /* machine-id: 32 hex digits, written here in the UUID's 8-4-4-4-12 form */
    if (read_line("/etc/machine-id", buf, sizeof(buf)) != 32) return NULL;
    len = (size_t)snprintf(id, sizeof(id), "%.8s-%.4s-%.4s-%.4s-%.12s", buf, buf + 8, buf + 12, buf + 16, buf + 20);
    return bytes_of(env, id, len);
}

/* A java.util.ArrayList of NIC, one for each interface with a device and a six-byte address. */
JNIEXPORT jobject JNICALL SYS(MachineImpl_getNICs)(JNIEnv *env, jclass c, jlong h) {
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jclass nc = (*env)->FindClass(env, "de/lanteno/jni/system/NIC");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jmethodID init = (*env)->GetMethodID(env, nc, "<init>", "()V");
    jmethodID setMac = (*env)->GetMethodID(env, nc, "setPermanentMac", "([B)V");
    jmethodID setPhysical = (*env)->GetMethodID(env, nc, "setPhysical", "(Z)V");
    DIR *dir = opendir("/sys/class/net");
    struct dirent *e;
    while (dir != NULL && (e = readdir(dir)) != NULL) {
        char path[512], text[64];
        unsigned mac[6];
        unsigned char bytes[6];
        snprintf(path, sizeof(path), "/sys/class/net/%s/device", e->d_name);
        if (e->d_name[0] == '.' || access(path, F_OK) != 0) continue;
        snprintf(path, sizeof(path), "/sys/class/net/%s/address", e->d_name);
        if (read_line(path, text, sizeof(text)) == 0
                || sscanf(text, "%x:%x:%x:%x:%x:%x", &mac[0], &mac[1], &mac[2], &mac[3], &mac[4], &mac[5]) != 6) continue;
        for (int i = 0; i < 6; i++) bytes[i] = (unsigned char)mac[i];
        jobject nic = (*env)->NewObject(env, nc, init);
        jbyteArray a = bytes_of(env, (const char *)bytes, 6);
        (*env)->CallVoidMethod(env, nic, setMac, a);
        (*env)->CallVoidMethod(env, nic, setPhysical, JNI_TRUE);
        (*env)->CallBooleanMethod(env, list, add, nic);
        (*env)->DeleteLocalRef(env, a);
        (*env)->DeleteLocalRef(env, nic);
    }
    if (dir != NULL) closedir(dir);
    return list;
}
