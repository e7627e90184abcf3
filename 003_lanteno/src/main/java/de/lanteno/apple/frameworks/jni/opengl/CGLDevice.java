/*
 * Binds CGLGetShareGroup, which returns the share group of an OpenGL context, the set of contexts
 * that share objects such as textures and buffers. The nested type wraps that handle as a Core
 * Foundation reference.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "OpenGL/CGLDevice.h")
public class CGLDevice extends Library {

    static {
        loadLibraries(CGLDevice.class);
    }

    @PlatformTarget(name = "OpenGL/CGLDevice.h")
    public static class CGLShareGroupObj extends CFBase.CFTypeRef<CGLShareGroupObj> {

        /**
         * Private, so share group handles only come from the native side.
         */
        private CGLShareGroupObj(long peer) {
            super(peer, CGLShareGroupObj.class);
        }
    }

    /*
    CGL_EXPORT CGLShareGroupObj CGLGetShareGroup(CGLContextObj ctx);
     */
    public static native CGLShareGroupObj CGLGetShareGroup(CGLTypes.CGLContextObj ctx);

}
