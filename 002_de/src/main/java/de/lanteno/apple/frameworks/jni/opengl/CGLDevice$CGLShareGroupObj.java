package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;
import de.lanteno.jni.Imports;

@Imports(value = "OpenGL/CGLDevice.h")
public class CGLDevice$CGLShareGroupObj extends CFBase$CFTypeRef<CGLDevice$CGLShareGroupObj> {

    /**
     * Private, so other Java classes cannot build one; it only wraps a raw native handle.
     */
    private CGLDevice$CGLShareGroupObj(long handle) {
        super(handle, CGLDevice$CGLShareGroupObj.class);
    }

}
