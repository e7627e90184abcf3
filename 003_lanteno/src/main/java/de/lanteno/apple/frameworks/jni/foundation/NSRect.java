/*
 * Struct view of a native rectangle whose origin and size are NSPoint and NSSize structs accessed
 * natively; SIZEOF comes from native code.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

public class NSRect extends Struct<NSRect> {

    public static final long SIZEOF = SIZEOF();

    protected NSRect(long handle) {
        super(handle);
    }

    public native NSPoint origin();
    public native void origin(NSPoint origin);

    public native NSSize size();
    public native void size(NSSize size);


    @NativeOnly
    private static native long SIZEOF();
}
