/*
 * Pointer specialised to short elements. Single values are read and written by element index
 * through native accessors. Bulk copies go through NIO short or char buffer views over the same
 * memory. The stride is sizeOfShort, read once from native code. get, plus, gc and asIterable are
 * overridden so that generic Pointer calls take these short paths.
 */
package de.lanteno.jni;

import java.nio.CharBuffer;
import java.nio.ShortBuffer;

public class ShortPointer extends Pointer {
    public static final long sizeOfShort = SIZEOF_SHORT();

    protected ShortPointer(long peer) {
        this(peer, null);
    }

    protected ShortPointer(long peer, Runnable disposer) {
        super(peer, short.class, disposer);
    }

    /**
     * Pointer arithmetic in elements: offset(2) moves 2 * sizeOfShort bytes. The result carries no
     * disposer.
     */
    public ShortPointer offset(long offset) {
        return new ShortPointer(peer + offset * sizeOfShort);
    }

    public ShortPointer asGarbageCollected() {
        return (ShortPointer) super.gc();
    }

    /**
     * A zeroed single short; asShortPointer hands on the allocation's disposer.
     */
    public static ShortPointer allocate() {
        return STDLib.allocateZeroed(1, sizeOfShort).asShortPointer();
    }

    public static ShortPointer allocateArray(long length) {
        return STDLib.allocateZeroed(length, sizeOfShort).asShortPointer();
    }

    /**
     * The block is allocated without zeroing and then filled completely from values. The long
     * sizeOfShort makes the byte count a long product.
     */
    public static ShortPointer of(short... values) {
        ShortPointer ptr = STDLib.allocate(values.length * sizeOfShort).asShortPointer();
        ptr.copyFrom(values);
        return ptr;
    }

    public Short boxedValue() {
        return value2();
    }

    public short value2() {
        return valueAt(0);
    }

    public short valueAt(long offset) {
        // Reads the element that lies offset * sizeOfShort bytes past this address. No
        // null-address check is made.
        return getShort0(getPeer() + offset * sizeOfShort);
    }

    static native short getShort0(long peer);

    public void copyTo(short[] dst) {
        // Reads dst.length shorts from the start of this memory through a native-order buffer
        // view.
        this.shortBuffer(dst.length).get(dst);
    }

    public void copyToChars(char[] dst) {
        // Reinterprets the same 16-bit units as chars, so copyToChars and copyFromChars round-trip
        // the exact bit patterns.
        this.charBuffer(dst.length).get(dst);
    }

    public ShortBuffer shortBuffer(long numberOfValues) {
        return asByteBuffer(numberOfValues * sizeOfShort).asShortBuffer();
    }

    public CharBuffer charBuffer(long numberOfValues) {
        return asByteBuffer(numberOfValues * sizeOfShort).asCharBuffer();
    }

    public ShortPointer writeValue(short value) {
        return writeValueAt(0, value);
    }

    public ShortPointer writeValueAt(long offset, short value) {
        setShort0(getPeer() + offset * sizeOfShort, value);
        return this;
    }

    static native void setShort0(long peer, short value);

    public void copyFrom(short[] src) {
        // Writes src.length shorts at the start of this memory. The caller must have at least that
        // many elements allocated.
        shortBuffer(src.length).put(src);
    }

    public ShortPointer copyFromChars(char[] src) {
        charBuffer(src.length).put(src);
        return this;
    }

    /**
     * Iterates through ShortPointerRange instead of the generic range that Pointer uses.
     */
    @Override
    public Iterable<ShortPointer> asIterable(long count) {
        return new ShortPointerRange(this, count);
    }

    private static native long SIZEOF_SHORT();

    /**
     * Returns the boxed short at index 0, so generic get() calls on a ShortPointer read a short.
     */
    @Override
    public Object get() {
        return boxedValue();
    }

    @Override
    public Pointer plus(long offset) {
        return offset(offset);
    }

    @Override
    public NativeObject gc() {
        return asGarbageCollected();
    }
}
