/*
 * Base of the CineForm bindings. Its annotations name the native library and the Java package, and
 * its static block registers the class with Library. CFHD_ALLOCATOR wraps a native allocator
 * address.
 */
package de.lanteno.cineform;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativePackage;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Struct;

@NativePackage(name = "de.lanteno.cineform")
@de.lanteno.jni.NativeLibrary(name = "cineform", classes = {"com.gopro.cineform:CFHDDecoder", "com.gopro.cineform:CFHDEncoder"})
public class CFHD extends Library {

    static {
        // Java initializes a superclass before its subclass, so this registration runs before any
        // subclass such as CFHDDecoder is used.
        register(CFHD.class);
    }

    @NativeHeader(file = "CFHDAllocator.h")
    public static class CFHD_ALLOCATOR extends Struct<CFHD_ALLOCATOR> {

        protected CFHD_ALLOCATOR(long peer) {
            super(peer);
        }

    }
}
