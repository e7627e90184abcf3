/*
 * Binds CGLGetShareGroup, which maps a context handle to the share group it belongs to, returned
 * as a handle type built on CFTypeRef.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;

@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "OpenGL/CGLDevice.h")
public class CGLDevice extends Library {
    static {
        load(CGLDevice.class);
    }

    public static native CGLShareGroupObj CGLGetShareGroup(CGLTypes$CGLContextObj ctx);

    @NativeHeader(value = "OpenGL/CGLDevice.h")
    public static class CGLShareGroupObj extends CFBase.CFTypeRef<CGLShareGroupObj> {
        /**
         * Code outside this class cannot construct one; the long value and the class token go
         * straight to the CFTypeRef superclass.
         */
        private CGLShareGroupObj(long value) {
            super(value, CGLShareGroupObj.class);
        }
    }
}
