package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLDevice.h")
public class CGLDevice$CGLShareGroupObj extends CFBase.CFTypeRef<CGLDevice$CGLShareGroupObj> {
    /**
     * The constructor is private, so Java callers get instances only from native calls that return
     * this type.
     */
    private CGLDevice$CGLShareGroupObj(long value) {
        super(value, CGLDevice$CGLShareGroupObj.class);
    }
}
