/*
 * Wraps an immutable Core Foundation array: builds one from Java wrappers, reports its count, and
 * reads elements back either as typed wrappers or as a Java int array. Elements are fetched one
 * index at a time through the native accessor.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class CFArray extends CFType {
    public CFArray() {
    }

    public CFArray(Pointer peer) {
        super(peer);
    }

    public static CFArray create(CFType... values) {
        Pointer[] items = new Pointer[values.length];

        for (int i = 0; i < values.length; i++) {
            items[i] = values[i].getPointer();
        }

        // The null callbacks argument means the array stores the raw pointers without retaining
        // them, so the passed values must outlive the array.
        return CoreFoundation.INSTANCE.CFArrayCreate(CFAllocator.DEFAULT,
                items, CFIndex.valueOf(values.length), Pointer.NULL);
    }

    public long size() {
        return CoreFoundation.INSTANCE.CFArrayGetCount(this).longValue();
    }

    public CFType get(long idx) {
        final Pointer value = CoreFoundation.INSTANCE
                .CFArrayGetValueAtIndex(this, CFIndex.valueOf(idx));
        return CFTypeCaster.fromPeer(value);
    }

    public static long getCFArrayTypeID() {
        return CoreFoundation.INSTANCE.CFArrayGetTypeID().longValue();
    }

    public int[] getIntArray() {
        final long size = size();
        final int[] retval = new int[(int) size];

        // Every element is read as a number and narrowed to int; the loop bound comes from a
        // single size() call.
        for (int i = 0; i < size; i++) {
            final Pointer value = CoreFoundation.INSTANCE
                    .CFArrayGetValueAtIndex(this, CFIndex.valueOf(i));
            final CFNumber number = new CFNumber(value);
            retval[i] = number.intValue();
        }

        return retval;
    }

    public static class Ref extends PointerByReference {
        public CFArray cfArray() {
            return getValue() != null ? new CFArray(getValue()) : null;
        }
    }

    public static Ref byReference() {
        return new Ref();
    }
}
