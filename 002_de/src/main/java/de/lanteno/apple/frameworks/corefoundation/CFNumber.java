/*
 * Builds native numbers from Java primitives by placing the value in by-reference native memory
 * and passing a type code to CFNumberCreate. Reading goes the other way: get() asks whether the
 * number is floating point and then extracts it as a double or a long into an 8-byte buffer.
 * intValue and doubleValue narrow or widen that single result.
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

    public CFNumber() {
    }

    public CFNumber(final Pointer peer) {
        super(peer);
    }

    /**
     * Type code 6 is the double type, as labelled in get().
     */
    public static CFNumber create( final double value ) {
        // The by-reference object supplies native memory holding the value for CFNumberCreate to
        // read.
        final Pointer refPtr = new DoubleByReference( value ).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate( CFAllocator.DEFAULT, new NativeLong( 6 ), refPtr );
    }

    /**
     * Same pattern as the double overload, with a float-sized buffer and its own type code.
     */
    public static CFNumber create( final float value ) {
        final Pointer refPtr = new FloatByReference( value ).getPointer();
        return CoreFoundation.INSTANCE.CFNumberCreate( CFAllocator.DEFAULT, new NativeLong( 5 ), refPtr );
    }

    public static CFNumber create( final long value ) {
        final Pointer refPtr = new LongByReference( value ).getPointer();
        // LONG_TYPE = 4;
        return CoreFoundation.INSTANCE.CFNumberCreate( CFAllocator.DEFAULT, new NativeLong( 4 ), refPtr );
    }

    public static CFNumber create( final int value ) {
        final Pointer refPtr = new IntByReference( value ).getPointer();
        // INT_TYPE = 3;
        return CoreFoundation.INSTANCE.CFNumberCreate( CFAllocator.DEFAULT, new NativeLong( 3 ), refPtr );
    }

    public static CFNumber create( final short value ) {
        final Pointer refPtr = new ShortByReference( value ).getPointer();
        // SHORT_TYPE = 2;
        return CoreFoundation.INSTANCE.CFNumberCreate( CFAllocator.DEFAULT, new NativeLong( 2 ), refPtr );
    }

    public static CFNumber create( final byte value ) {
        final Pointer refPtr = new ByteByReference( value ).getPointer();
        // BYTE_TYPE = 1;
        return CoreFoundation.INSTANCE.CFNumberCreate( CFAllocator.DEFAULT, new NativeLong( 1 ), refPtr );
    }

    public static long getCFNumberTypeID() {
        return CoreFoundation.INSTANCE.CFNumberGetTypeID().longValue();
    }

    public boolean isFloatType() {
        // A nonzero byte from CoreFoundation maps to true.
        return CoreFoundation.INSTANCE.CFNumberIsFloatType( this ) != 0;
    }

    @Override
    public Number get() {
        final Memory mem = new Memory( 8 );
        if( isFloatType() ) {
            // double_type = 6
            CoreFoundation.INSTANCE.CFNumberGetValue( this, new NativeLong( 6 ), mem );
            return mem.getDouble( 0 );
        } else {
            // long_type = 4
            CoreFoundation.INSTANCE.CFNumberGetValue( this, new NativeLong( 4 ), mem );
            return mem.getLong( 0 );
        }
    }

    public int intValue() {
        // Narrows the Long or Double from get(). For example, Long 4294967297 keeps its low 32
        // bits and gives 1, and 2.9 gives 2.
        return get().intValue();
    }

    public double doubleValue() {
        return get().doubleValue();
    }

}
