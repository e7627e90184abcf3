/*
 * Wraps a native CoreFoundation array pointer and forwards each operation to one
 * CoreFoundation.INSTANCE call on that pointer. Elements come back either as typed wrappers
 * through CFObjectFactory.toCFType or, in getIntArray, as ints read through CFNumber. Ref is a
 * pointer out-parameter that turns the returned pointer into a CFArray.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class CFArray extends CFType {

    public CFArray() {
    }

    public CFArray(final Pointer peer) {
        super(peer);
    }

    /**
     * Collects each value's pointer into a parallel Pointer[] and passes the count as a CFIndex.
     * An empty argument list yields a zero-length array. A null element throws
     * NullPointerException before any native call.
     */
    public static CFArray create(CFType... values) {
        final Pointer[] ptrs = new Pointer[ values.length ];
        for( int i = 0; i < values.length; i++ ) {
            ptrs[i] = values[i].getPointer();
        }
        return CoreFoundation.INSTANCE.CFArrayCreate( CFAllocator.DEFAULT, ptrs, CFIndex.valueOf( values.length ), Pointer.NULL );
    }

    public long size() {
        return CoreFoundation.INSTANCE.CFArrayGetCount( this ).longValue();
    }

    /**
     * The index goes to CFArrayGetValueAtIndex without a Java-side bounds check.
     */
    public CFType get( long idx ) {
        return CFObjectFactory.toCFType( CoreFoundation.INSTANCE.CFArrayGetValueAtIndex( this, CFIndex.valueOf( idx ) ) );
    }

    public static long getCFArrayTypeID() {
        return CoreFoundation.INSTANCE.CFArrayGetTypeID().longValue();
    }

    /**
     * Each element is treated as a CFNumber, read as a long or double, and then narrowed, so an
     * element holding 3.7 becomes 3.
     */
    public int[] getIntArray() {
        final long size = this.size();
        final int[] array = new int[(int) size];
        for( int i = 0; i < size; i++ ) {
            array[i] = new CFNumber( CoreFoundation.INSTANCE.CFArrayGetValueAtIndex( CFArray.this, CFIndex.valueOf( i ) ) ).intValue();
        }
        return array;
    }

    public static Ref byReference() {
        return new Ref();
    }

    public static class Ref extends PointerByReference {

        public CFArray cfArray() {
            // A null out-value gives null instead of a wrapper around a null peer.
            return (this.getValue() != null) ? new CFArray( getValue() ) : null;
        }

    }

}
