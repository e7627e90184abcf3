/*
 * Wraps Core Foundation numbers: each create overload copies a Java primitive into a native buffer
 * and tags it with the matching number type code. Reading back goes through get(), which picks a
 * float or an integer reading based on the stored type, and intValue and doubleValue narrow or
 * widen that boxed result.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

public class CFNumber extends CFPropertyList {
    /**
     * Type codes passed to the native create and get calls, one per fixed-width signed integer or
     * floating width.
     */
    interface NumberType {
        int SInt8 = 1;
        int SInt16 = 2;
        int SInt32 = 3;
        int SInt64 = 4;
        int Float32 = 5;
        int Float64 = 6;
    }

    public CFNumber() {
    }

    public CFNumber(Pointer peer) {
        super(peer);
    }

    public static CFNumber create(double number) {
        // The native call reads the value from this buffer, so only a pointer to it is passed.
        Pointer buf = new DoubleByReference(number).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate(CFAllocator.DEFAULT,
                new NativeLong(NumberType.Float64), buf);
    }

    public static CFNumber create(float number) {
        Pointer buf = new FloatByReference(number).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate(CFAllocator.DEFAULT,
                new NativeLong(NumberType.Float32), buf);
    }

    public static CFNumber create(long number) {
        Pointer buf = new LongByReference(number).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate(CFAllocator.DEFAULT,
                new NativeLong(NumberType.SInt64), buf);
    }

    public static CFNumber create(int number) {
        Pointer buf = new IntByReference(number).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate(CFAllocator.DEFAULT,
                new NativeLong(NumberType.SInt32), buf);
    }

	public static CFNumber create(short number) {
        Pointer buf = new ShortByReference(number).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate(CFAllocator.DEFAULT,
                new NativeLong(NumberType.SInt16), buf);
	}

	public static CFNumber create(byte number) {
        Pointer buf = new ByteByReference(number).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate(CFAllocator.DEFAULT,
                new NativeLong(NumberType.SInt8), buf);
	}

    public static long getCFNumberTypeID() {
        return CoreFoundation.INSTANCE.CFNumberGetTypeID().longValue();
    }

    /**
     * @return true if this number is a float, otherwise false
     */
    public boolean isFloatType() {
        return CoreFoundation.INSTANCE.CFNumberIsFloatType(this) != 0;
    }

    /**
     * For now we return only SInt64 and Float64 values
     */
    @Override
    public Number get() {

        // Eight bytes fit the widest type read here, either a 64-bit integer or a 64-bit double.
        Memory mem = new Memory(8);
        // Any floating type, including one created from a float, is read as Float64; a number made
        // with create(1.5f) comes back as Double 1.5.
        if (isFloatType()) {
            CoreFoundation.INSTANCE.CFNumberGetValue(this, new NativeLong(
                    NumberType.Float64), mem);
            return mem.getDouble(0);
        } else {
            // Every integer width is read as SInt64, so create((byte) 7) comes back as Long 7.
            CoreFoundation.INSTANCE.CFNumberGetValue(this, new NativeLong(
                    NumberType.SInt64), mem);
            return mem.getLong(0);
        }
    }

    public int intValue() {
        // Narrows by Java rules: a stored 3.9 gives 3, and a long outside the int range wraps.
        return get().intValue();
    }

    public double doubleValue() {
        return get().doubleValue();
    }
}
