package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;

@Imports(value = "OpenGL/CGLTypes.h")
public class CGLTypes$CGLContextObj extends CFBase$CFTypeRef<CGLTypes$CGLContextObj> {

    /**
     * Private; instances only wrap a raw native context handle.
     */
    private CGLTypes$CGLContextObj(long handle) {
        super(handle, CGLTypes$CGLContextObj.class);
    }
}
