/*
 * Opaque Java handle for a CGL context, holding the raw long that the private constructor hands to
 * CFTypeRef.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLTypes.h")
public class CGLTypes$CGLContextObj extends CFBase.CFTypeRef<CGLTypes$CGLContextObj> {
    private CGLTypes$CGLContextObj(long value) {
        super(value, CGLTypes$CGLContextObj.class);
    }
}
