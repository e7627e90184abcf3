/*
 * Wraps a Core Foundation allocator handle and reports its type ID.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

public class CFAllocator extends CFType {

    /**
     * Null, which Core Foundation reads as its default allocator.
     */
    public static final CFAllocator DEFAULT = null;

    public static long getCFAllocatorTypeID() {
        return CoreFoundation.INSTANCE.CFAllocatorGetTypeID().longValue();
    }

    public CFAllocator() {
    }

    public CFAllocator(Pointer ptr) {
        super(ptr);
    }
}
