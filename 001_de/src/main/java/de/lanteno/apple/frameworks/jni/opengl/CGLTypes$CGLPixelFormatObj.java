/*
 * Opaque handle to a CGL pixel format, produced by CGLChoosePixelFormat and consumed by
 * CGLCreateContext; only the private constructor, given the raw long, creates one.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLTypes.h")
public class CGLTypes$CGLPixelFormatObj extends CFBase.CFTypeRef<CGLTypes$CGLPixelFormatObj> {
    private CGLTypes$CGLPixelFormatObj(long value) {
        super(value, CGLTypes$CGLPixelFormatObj.class);
    }
}
