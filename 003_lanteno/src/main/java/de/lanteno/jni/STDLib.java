/*
 * Java entry points to native C runtime calls for allocation, freeing, string length, memcpy and
 * memset, symbol lookup, hostname and signals. Each public method unwraps Pointer arguments to raw
 * long addresses, calls a native counterpart and wraps any returned address in a new Pointer. The
 * static initializer calls loadLibraries before it reads platform constants through native
 * getters. The release-style helpers return null so a caller can clear its reference in one
 * assignment, and the two nested classes adapt malloc and free to the MemoryPool and Allocator
 * interfaces.
 */
package de.lanteno.jni;

import com.google.common.base.Preconditions;

import de.lanteno.memory.Allocator;
import de.lanteno.memory.MemoryPool;

import jakarta.annotation.Nonnull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeLibrary2(name = "jni")
public class STDLib extends Library {

    private static Logger logger = LoggerFactory.getLogger(STDLib.class);

    /**
     * These constants are filled once, by the static initializer, from the native getters of the
     * same names.
     */
    public static final int seekSet;
    public static final int seekCur;
    public static final int seekEnd;

    public static final int eAgain;

    public static final int lcAll;
    public static final int lcCollate;
    public static final int lcCtype;
    public static final int lcMonetary;
    public static final int lcNumeric;
    public static final int lcTime;

    public static final int sigAbrt;
    public static final int sigSegv;

    static {
        // Loading must come before the first native getter call below; otherwise that call fails
        // with UnsatisfiedLinkError and class initialization aborts.
        loadLibraries(STDLib.class);
        seekSet = SEEK_SET();
        seekCur = SEEK_CUR();
        seekEnd = SEEK_END();
        eAgain = EAGAIN();
        lcAll = LC_ALL();
        lcCollate = LC_COLLATE();
        lcCtype = LC_CTYPE();
        lcMonetary = LC_MONETARY();
        lcNumeric = LC_NUMERIC();
        lcTime = LC_TIME();
        sigAbrt = SIGABRT();
        sigSegv = SIGSEGV();
    }

    /**
     * The address returned by the native call is not checked here; it is wrapped as a Pointer of
     * Void.
     */
    public static Pointer<?> malloc(long size) {
        long malloc0 = malloc0(size);
        return new Pointer<>(malloc0, Void.class);
    }
    private static native long malloc0(long size);

    /**
     * Memory from here has its own release path, alignedFree0, which is separate from free0.
     */
    public static Pointer<?> alignedMalloc(long size, long alignment) {
        long alignedMalloc0 = alignedMalloc0(size, alignment);
        return new Pointer<>(alignedMalloc0, Void.class);
    }
    private static native long alignedMalloc0(long size, long alignment);

    public static <S extends Struct> Pointer<S> allocate(Class<S> type) {
        return allocateArray(1L, type);
    }

    /**
     * calloc zero-fills the memory, and the Void pointer is retyped through asPointer. For
     * example, 4 elements of a struct whose JNI.sizeOf is 16 request 4 blocks of 16 bytes, 64
     * bytes in all.
     */
    public static <S extends Struct> Pointer<S> allocateArray(long count, Class<S> type) {
        return calloc(count, JNI.sizeOf(type)).asPointer(type);
    }

    public static Pointer<?> calloc(long count, long size) {
        long calloc0 = calloc0(count, size);
        return new Pointer<>(calloc0, Void.class);
    }
    private static native long calloc0(long count, long size);

    /**
     * Only the returned Pointer carries the native result, typed as Void; the argument is passed
     * by its peer and is not modified here.
     */
    public static Pointer<Void> realloc(Pointer<?> pointer, long size) {
        return new Pointer<>(realloc0(pointer.getPeer(), size), Void.class);
    }
    private static native long realloc0(long address, long size);

    /**
     * The peer goes straight to free0 with no null or zero check; release and freeStruct add those
     * checks.
     */
    public static void free(Pointer<?> pointer) {
        free0(pointer.getPeer());
    }

    /**
     * Pointers whose type is a Struct subclass go through freeStruct using pointer.get(), so
     * by-value structs are skipped. Other pointers are freed only when their address is nonzero.
     * The result is always null, so p = release(p) frees and clears the reference together.
     */
    public static Pointer<?> release(Pointer<?> pointer) {
        if (pointer == null) {
            return null;
        }

        if (Struct.class.isAssignableFrom(pointer.getType())) {
            freeStruct((Struct) pointer.get());
        } else if (pointer.getPeer() != 0L) {
            free(pointer);
        }

        return null;
    }

    /**
     * By-value structs are left alone with a warning because their Cleaner action frees that
     * memory; freeing them here as well would release it twice.
     */
    public static Struct<?> freeStruct(Struct<?> struct) {
        if (struct == null) {
            return null;
        }

        if (struct.byValue) {
            logger.warn("Tried to free struct-by-value: {}", struct.ptr);
            return null;
        }

        if (struct.ptr != null && struct.ptr.getPeer() != 0L) {
            free(struct.ptr);
        }

        return null;
    }

    /**
     * A heap buffer has no native address, so only direct buffers are turned back into a Pointer
     * and released.
     */
    public static ByteBuffer freeByteBuffer(ByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            return null;
        }

        release(Pointer.fromByteBuffer(buffer));
        return null;
    }

    public static void alignedFree(Pointer<?> pointer) {
        alignedFree0(pointer.getPeer());
    }
    private static native void alignedFree0(long address);

    /**
     * This is the null-tolerant form of alignedFree: it frees only a non-null pointer with a
     * nonzero peer.
     */
    public static Pointer<?> alignedFreeNullable(Pointer<?> pointer) {
        if (pointer != null && pointer.getPeer() != 0L) {
            alignedFree0(pointer.getPeer());
        }

        return null;
    }

    public static long strlen(Pointer<?> pointer) {
        return strlen0(pointer.getPeer());
    }
    private static native long strlen0(long address);

    public static long strnlen(Pointer<?> pointer, long maxLength) {
        return strnlen0(pointer.getPeer(), maxLength);
    }
    private static native long strnlen0(long address, long maxLength);

    public static long wcsnlen(Pointer<?> pointer, long maxLength) {
        return wcsnlen0(pointer.getPeer(), maxLength);
    }
    private static native long wcsnlen0(long address, long maxLength);

    /**
     * The result wraps the address returned by the native call and keeps the destination's element
     * type.
     */
    public static <T> Pointer<T> memcpy(Pointer<T> destination, Pointer<?> source, long size) {
        return new Pointer<>(memcpy0(destination.getPeer(), source.getPeer(), size), destination.getType());
    }
    private static native long memcpy0(long destination, long source, long size);

    public static <T> Pointer<T> memset(Pointer<T> pointer, int value, long size) {
        return new Pointer<>(memset0(pointer.getPeer(), value, size), pointer.getType());
    }
    private static native long memset0(long address, int value, long size);

    /**
     * Package-private, so other classes in this package can free a raw address without a Pointer.
     */
    static native void free0(long address);

    @Nonnull
    public static <T> Pointer<T> lookupSymbol(String name, Class<T> type) {
        Preconditions.checkNotNull(name);

        long globalSymbol = getGlobalSymbol(name.getBytes(StandardCharsets.UTF_8));
        return new Pointer<>(globalSymbol, type);
    }
    private static native long getGlobalSymbol(byte[] name);

    /**
     * A null byte array from native code gives null rather than an exception.
     */
    public static String getHostname() {
        byte[] bs = gethostname0();
        return bs != null ? new String(bs, StandardCharsets.UTF_8) : null;
    }
    private static native byte[] gethostname0();

    public static native int raise(int signal);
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

    /**
     * MemoryPool whose blocks are malloc'd native memory seen through a ByteBuffer. release casts
     * to PointerBlock, so it throws ClassCastException for a block this pool did not create.
     */
    public static class PointerAllocator implements MemoryPool {
        public static final PointerAllocator INSTANCE = new PointerAllocator();

        @Override
        public MemoryPool.Block2 allocate(int size) {
            return new PointerBlock(size);
        }

        @Override
        public void release(MemoryPool.Block2 block) {
            STDLib.free(((PointerBlock) block).pointer);
        }

        /**
         * The Pointer is kept so that release can free the memory behind buffer.
         */
        private static class PointerBlock implements MemoryPool.Block2 {
            private final Pointer<?> pointer;
            private final ByteBuffer buffer;
            
            private PointerBlock(int size) {
                this.pointer = STDLib.malloc(size);
                this.buffer = pointer.asByteBuffer(size);
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }
    }

    /**
     * Singleton Allocator backed by malloc; release goes through freeByteBuffer, which ignores
     * null and non-direct buffers.
     */
    public static class ByteBufferAllocator implements Allocator {
        private static final ByteBufferAllocator INSTANCE = new ByteBufferAllocator();

        public static ByteBufferAllocator getInstance() {
            return INSTANCE;
        }

        private ByteBufferAllocator() {
        }

        @Override
        public ByteBuffer allocate(long size) {
            return STDLib.malloc(size).asByteBuffer(size);
        }

        @Override
        public void release(ByteBuffer buffer) {
            STDLib.freeByteBuffer(buffer);
        }
    }
}
