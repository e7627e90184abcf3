/*
 * Lists the four Metal storage modes. value returns each mode's native constant, and fromValue
 * turns a native constant back into the matching entry.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "Metal/Metal.h")
public enum MTLResourceOptions implements IntEnum<MTLResourceOptions> {

    MTLResourceStorageModeShared,
    MTLResourceStorageModeManaged,
    MTLResourceStorageModePrivate,
    MTLResourceStorageModeMemoryless
    ;

    @Override
    public native int value();

    public static MTLResourceOptions fromValue(int value) {
        return JNI.enumFromValue(value, MTLResourceOptions.values());
    }
}
