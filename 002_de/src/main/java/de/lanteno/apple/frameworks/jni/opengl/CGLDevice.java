package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "OpenGL/CGLDevice.h")
public class CGLDevice extends NativeLoader {

    /**
     * The share group comes back wrapped as a CFTypeRef handle.
     */
    public native static CGLDevice$CGLShareGroupObj CGLGetShareGroup(CGLTypes$CGLContextObj ctx);
}
