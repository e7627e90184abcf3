package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;

@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "OpenGL/CGLDevice.h")
public class CGLDevice extends Library {
    /**
     * Returns the share group of the given context as a typed wrapper.
     */
    public static native CGLDevice$CGLShareGroupObj CGLGetShareGroup(CGLTypes$CGLContextObj ctx);
}
