package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;

@Imports(value = "OpenGL/CGLTypes.h")
public class CGLTypes$CGLPixelFormatObj extends CFBase$CFTypeRef<CGLTypes$CGLPixelFormatObj> {

    /**
     * Private; instances only wrap a raw native pixel format handle.
     */
    private CGLTypes$CGLPixelFormatObj(long handle) {
        super(handle, CGLTypes$CGLPixelFormatObj.class);
    }
}
