package de.lanteno.jni;

import java.nio.CharBuffer;
import java.nio.ShortBuffer;

/**
 * Pointer to native shorts. Offsets count elements and are scaled by Library.shortSize.
 */
public class ShortPointer extends Pointer
{
    static native int initIDs();

    ShortPointer(long address)
    {
        super(address, short.class);
    }

    public ShortPointer offset(long index)
    {
        // With a shortSize of 2, index 3 yields peer + 6.
        return new ShortPointer(this.peer + index * Library.shortSize);
    }

    public static ShortPointer allocate()
    {
        return STDLib.calloc(1, Library.shortSize).asShortPointer();
    }

    public static ShortPointer allocateArray(long size)
    {
        return STDLib.calloc(size, Library.shortSize).asShortPointer();
    }

    public static ShortPointer fromShorts(short... values)
    {
        // Uses malloc rather than calloc because every byte is written right after allocation.
        ShortPointer pointer = STDLib.malloc(values.length * Library.shortSize).asShortPointer();
        pointer.writeShorts(values);
        return pointer;
    }

    /**
     * Returns a boxed {@link Short}. Equivalent to {@link #readShort()}
     */
    public Short readBoxedShort()
    {
        return readShort();
    }

    /**
     * Reads a primitive short
     */
    public short readShort()
    {
        return readShortAt(0);
    }

    /**
     * Reads a primitive short with a given offset (offset * {@link Library#shortSize} bytes)
     */
    public short readShortAt(long offset)
    {
        return getShort0(getPeer() + offset * Library.shortSize);
    }

    static native short getShort0(long address);

    /**
     * Reads as many shorts as the given array can contain.
     *
     * @return the given array
     */
    public short[] readShorts(short[] dest)
    {
        // Reads dest.length shorts starting at this pointer's address.
        ShortBuffer reader = shortBuffer(dest.length);
        reader.get(dest);
        return dest;
    }

    /**
     * Reads as many chars as the given array can contain.
     *
     * @return the given array
     */
    public char[] readChars(char[] dest)
    {
        // Each char occupies one shortSize slot.
        CharBuffer charBuffer = charBuffer(dest.length);
        charBuffer.get(dest);
        return dest;
    }

    /**
     * Returns a corresponding shortbuffer for this pointer. Can be used as a <em>reader</em> or <em>writer</em>
     *
     * @param size the number of shorts the buffer should hold
     * @return a ShortBuffer
     */
    public ShortBuffer shortBuffer(long size)
    {
        // size counts shorts, not bytes. With a shortSize of 2, 10 shorts map 20 bytes.
        return asByteBuffer(size * Library.shortSize).asShortBuffer();
    }

    /**
     * Returns a corresponding chars view for this pointer. Can be used as a <em>reader</em> or <em>writer</em>
     *
     * @param size the number of chars the buffer should hold
     * @return a {@link CharBuffer}
     */
    public CharBuffer charBuffer(long size)
    {
        return asByteBuffer(size * Library.shortSize).asCharBuffer();
    }

    public ShortPointer setShort(short shortValue)
    {
        return setShortAt(0L, shortValue);
    }

    public ShortPointer setShortAt(long offset, short shortValue)
    {
        setShort0(getPeer() + offset * Library.shortSize, shortValue);
        return this;
    }

    static native void setShort0(long address, short value);

    /**
     * Writes the shorts of the given array to the memory of this pointer.
     */
    public void writeShorts(short[] shorts)
    {
        // The memory at this pointer must hold at least shorts.length shorts.
        ShortBuffer buffer = shortBuffer(shorts.length);
        buffer.put(shorts);
    }

    /**
     * Writes the chars of the given array to the memory of this pointer.
     */
    public ShortPointer writeChars(char[] chars)
    {
        CharBuffer buffer = charBuffer(chars.length);
        buffer.put(chars);
        return this;
    }

    @Override
    public Object get()
    {
        return readBoxedShort();
    }

    @Override
    public Pointer plus(long stride)
    {
        return offset(stride);
    }
}
