/*
 * Struct view of a native range whose location and length fields are set and read by native
 * accessors; SIZEOF is filled from native code when the class initializes.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSRange extends Struct<NSRange> {

    public static final long SIZEOF = SIZEOF();

    protected NSRange(long handle) {
        super(handle);
    }

    public native long location();
    public native void location(@NativeAlias(name = "NSUInteger") long location);

    public native long length();
    public native void length(@NativeAlias(name = "NSUInteger") long length);


    @NativeOnly
    private static native long SIZEOF();
}
