/*
 * Binds CGLGetShareGroup, which returns the share group of a CGL context wrapped in the nested
 * reference type.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "OpenGL/CGLDevice.h")
public class CGLDevice extends NativeLoader {

    static {
        load(CGLDevice.class);
    }

    public native static CGLShareGroupObj CGLGetShareGroup(CGLTypes.CGLContextObj ctx);

    @Imports(value = "OpenGL/CGLDevice.h")
    public static class CGLShareGroupObj extends CFBase$CFTypeRef<CGLShareGroupObj> {

        /**
         * Private, so only this class can create instances; it hands the raw handle and its own
         * class to the reference base type.
         */
        private CGLShareGroupObj(long handle) {
            super(handle, CGLShareGroupObj.class);
        }

    }
}
