/*
 * Mirrors AppKit's dragging-context values as a Java enum. Its native value() gives each
 * constant's AppKit number, and fromValue maps a number back through JNI.enumFromValue.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader("AppKit/AppKit.h")
public enum NSDraggingContext implements IntEnum<NSDraggingContext> {
    NSDraggingContextOutsideApplication,
    NSDraggingContextWithinApplication;

    @Override
    public native int value();

    public static NSDraggingContext fromValue(int value) {
        return JNI.enumFromValue(value, NSDraggingContext.values());
    }
}
