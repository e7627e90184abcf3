/*
 * Struct view of a native size with width and height as doubles, read and written by native
 * accessors; SIZEOF is loaded from native code at class initialization.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSSize extends Struct<NSSize> {

    public static final long SIZEOF = SIZEOF();

    protected NSSize(long handle) {
        super(handle);
    }

    public native double width();
    public native void width(@NativeAlias(name = "CGFloat") double width);

    public native double height();
    public native void height(@NativeAlias(name = "CGFloat") double height);

    @NativeOnly
    private static native long SIZEOF();
}
