/*
 * Native bindings for setting and reading the calling thread's current CGL context; the setter
 * reports failure as a returned CGLError rather than by throwing.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;

@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "OpenGL/CGLCurrent.h")
public class CGLCurrent extends Library {
    static {
        load(CGLCurrent.class);
    }

    public static native CGLTypes.CGLError CGLSetCurrentContext(CGLTypes.CGLContextObj ctx);
    public static native CGLTypes.CGLContextObj CGLGetCurrentContext();
}
