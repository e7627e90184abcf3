/*
 * Java enum for AppKit's dragging contexts. Each constant's native int comes from value(), and
 * fromValue maps such an int back through JNI.enumFromValue.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name="AppKit/AppKit.h")
public enum NSDraggingContext implements IntEnum<NSDraggingContext>
{
    NSDraggingContextOutsideApplication,
    NSDraggingContextWithinApplication;

    public native int value();
    public static NSDraggingContext fromValue(int aValue) {
        return JNI.enumFromValue(aValue, values());
    }
}
