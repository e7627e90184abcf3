/*
 * Loads the libjni native library and exposes C standard library services to Java. These cover
 * allocation that returns Pointers whose disposer frees the block, locale setting, string length,
 * memory copy and signal raising. It also provides platform constants that are read once from
 * native code.
 */
package de.lanteno.jni;

@NativeLibrary2(library = "libjni")
public class STDLib extends NativeLoader {
    static {
        load(STDLib.class);
    }
    /**
     * Platform values read once from native code during class initialisation, so they match the
     * running system.
     */
    public static final int seekSet = SEEK_SET();
    public static final int seekCur = SEEK_CUR();
    public static final int seekEnd = SEEK_END();
    public static final int eagain = EAGAIN();
    public static final int lcAll = LC_ALL();
    public static final int lcCollate = LC_COLLATE();
    public static final int lcCtype = LC_CTYPE();
    public static final int lcMessages = LC_MESSAGES();
    public static final int lcMonetary = LC_MONETARY();
    public static final int lcNumeric = LC_NUMERIC();
    public static final int lcTime = LC_TIME();
    public static final int sigabrt = SIGABRT();
    public static final int sigsegv = SIGSEGV();

    /**
     * The disposer captures the raw address and calls free0 on it when the pointer is disposed.
     */
    public static Pointer<Void> allocate(long num_bytes) {
        final long peer = malloc0(num_bytes);
        return new Pointer(peer, Void.class, () -> {
            free0(peer);
        });
    }

    private static native long malloc0(long num_bytes);

    public static <S extends Struct> Pointer<S> allocateStruct(Class<S> type) {
        return allocateStructs(1, type);
    }

    /**
     * Allocates a zeroed block of count * sizeOf(type) bytes and retypes it; asPointer hands on
     * the disposer, so the returned struct pointer owns the freeing.
     */
    public static <S extends Struct> Pointer<S> allocateStructs(long count, Class<S> type) {
        return allocateZeroed(count, PointerHelper.sizeOf(type)).asPointer(type);
    }

    public static Pointer<Void> allocateZeroed(long count, long size) {
        // Same ownership rule as allocate, but the block is obtained through calloc0 from a count
        // and an element size.
        final long peer = calloc0(count, size);
        return new Pointer(peer, Void.class, () -> {
            free0(peer);
        });
    }

    private static native long calloc0(long count, long size);

    /**
     * The result is Void-typed and, if the old pointer had a disposer, gets one that frees the new
     * address.
     */
    public static Pointer<Void> reallocate(Pointer<?> pointer, long num_bytes) {
        final long peer = realloc0(pointer.getPeer(), num_bytes);
        if (pointer.getDisposer() == null) {
            return new Pointer(peer, Void.class);
        }
        return new Pointer(peer, Void.class, () -> {
            free0(peer);
        });
    }

    private static native long realloc0(long pointer, long num_bytes);

    /**
     * Pointers managed by garbage collection are refused. The pointer's disposer is left
     * untouched.
     */
    public static void free(Pointer<?> pointer) {
        if (pointer.isGarbageCollected()) {
            throw new IllegalArgumentException("Cannot manually free memory if garbage-collection is active");
        }
        free0(pointer.getPeer());
    }

    public static native String setlocale(int category, String locale);

    public static long strlen(Pointer<?> pointer) {
        return strlen0(pointer.getPeer());
    }

    private static native long strlen0(long pointer);

    /**
     * The result wraps the address that memcpy0 returns, typed Void and without a disposer, so it
     * never frees anything.
     */
    public static Pointer<?> copy(Pointer<?> destination, Pointer<?> source, long num_bytes) {
        return new Pointer<Void>(
                memcpy0(destination.getPeer(), source.getPeer(), num_bytes),
                Void.class);
    }
    private static native long memcpy0(long destination, long source, long num_bytes);

    /**
     * Package-private so that disposers built here can free memory directly by address.
     */
    native static void free0(long peer);

    public static native int raise(int sig);

    private static native int SEEK_SET();

    private static native int SEEK_CUR();

    private static native int SEEK_END();

    private static native int EAGAIN();

    private static native int LC_ALL();

    private static native int LC_COLLATE();

    private static native int LC_CTYPE();

    private static native int LC_MESSAGES();

    private static native int LC_MONETARY();

    private static native int LC_NUMERIC();

    private static native int LC_TIME();

    private static native int SIGABRT();

    private static native int SIGSEGV();
}
