/*
 * Wraps a native UUID reference and formats it as text through a temporary CoreFoundation string.
 */
package de.lanteno.apple.frameworks.corefoundation;

import com.sun.jna.Pointer;

public class CFUUID extends CFType {

    public static long getCFUUIDTypeID() {
        return CoreFoundation.INSTANCE.CFUUIDGetTypeID().longValue();
    }

    public CFUUID() {
    }

    public CFUUID(Pointer zero) {
        super(zero);
    }


    public String asString() {
        CFString retAsString = CoreFoundation.INSTANCE.CFUUIDCreateString(CFAllocator.DEFAULT, this);
        try {
            return retAsString.get();
        } finally {
            retAsString.release();
        }
    }
}
