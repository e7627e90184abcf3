/*
 * Implements BufferAllocator on top of STDLib. allocate obtains native memory of the requested
 * size and wraps it as a ByteBuffer of that size, and free turns such a buffer back into a Pointer
 * for STDLib.free.
 */
package de.lanteno.jni;

import de.lanteno.memory.BufferAllocator;

import java.nio.ByteBuffer;

public class NativeMemoryAllocator implements BufferAllocator {

    public static NativeMemoryAllocator getInstance() {
        // Each call returns a fresh instance, which is harmless because the class has no fields.
        return new NativeMemoryAllocator();
    }

    private NativeMemoryAllocator() {
    }

    @Override
    public ByteBuffer allocate(final long size) {
        return STDLib.allocate(size).asByteBuffer(size);
    }

    @Override
    public void free(final ByteBuffer buffer) {
        STDLib.free(Pointer.fromByteBuffer(buffer));
    }

}
