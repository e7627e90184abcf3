/*
 * Exposes native bindings for making a CGL context current on the calling thread and for reading
 * that context back.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "OpenGL/CGLCurrent.h")
public class CGLCurrent extends NativeLoader {

    static {
        load(CGLCurrent.class);
    }

    /**
     * Returns the error as an enum without throwing, so the caller must check it.
     */
    public native static CGLTypes.CGLError CGLSetCurrentContext(CGLTypes.CGLContextObj ctx);
    public native static CGLTypes.CGLContextObj CGLGetCurrentContext();
}
