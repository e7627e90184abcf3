/*
 * Wraps a Core Foundation byte buffer, so callers can read its bytes as a live native view or as a
 * copied Java array, or create one from native memory.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public class CFData extends CFPropertyList {
    public CFData() {
    }

    public CFData(Pointer peer) {
        super(peer);
    }

    public long length() {
        return CoreFoundation.INSTANCE.CFDataGetLength(this).longValue();
    }

    public Pointer getBytePointer() {
        return CoreFoundation.INSTANCE.CFDataGetBytePtr(this);
    }

    public ByteBuffer getByteBuffer() {
        // The buffer views the object's own storage, so it is only usable while this data object
        // is alive.
        return getBytePointer().getByteBuffer(0, length());
    }

    public byte[] getBytes() {
        final long length = length();
        final CFRange range = new CFRange(0, length);
        // The length is narrowed to int for the Java array; the range covers every byte from
        // offset zero.
        final byte[] dst = new byte[(int) length];
        CoreFoundation.INSTANCE.CFDataGetBytes(this, range, dst);
        return dst;
    }

    public static long getCFDataTypeID() {
        return CoreFoundation.INSTANCE.CFDataGetTypeID().longValue();
    }

    /**
     * returns the raw byte data
     */
    @Override
    public byte[] get() {
        return getBytes();
    }

    public static CFData create(Pointer bytes, long length) {
        return CoreFoundation.INSTANCE.CFDataCreate(
                CFAllocator.DEFAULT, bytes, new NativeLong(length));
    }
}
