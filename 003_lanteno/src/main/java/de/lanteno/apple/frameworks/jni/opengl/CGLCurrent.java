/*
 * Binds the two calls that set and read the OpenGL context current on the calling thread, passing
 * and returning CGL context handles.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "OpenGL/CGLCurrent.h")

public class CGLCurrent extends Library {

    static {
        loadLibraries(CGLCurrent.class);
    }

    public static native CGLTypes.CGLError CGLSetCurrentContext(CGLTypes.CGLContextObj ctx);

    public static native CGLTypes.CGLContextObj CGLGetCurrentContext();

}
