/*
 * Struct view of a native point with two double coordinates read and written by native accessors;
 * its byte size comes from native code at class initialization.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSPoint extends Struct<NSPoint> {

    public static final long SIZEOF = SIZEOF();

    protected NSPoint(long handle) {
        super(handle);
    }

    public native double x();
    public native void x(@NativeAlias(name = "CGFloat") double x);

    public native double y();
    public native void y(@NativeAlias(name = "CGFloat") double y);


    @NativeOnly
    private static native long SIZEOF();

    @Override
    public String toString() {
        // Reads both coordinates through native calls, so a point at 1.5, 2 prints NSPoint{x=1.5,
        // y=2.0}.
        return "NSPoint{" +
                "x=" + x() +
                ", y=" + y() +
                '}';
    }
}
