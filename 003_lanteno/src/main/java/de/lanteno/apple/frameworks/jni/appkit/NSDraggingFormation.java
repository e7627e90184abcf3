/*
 * Java enum for AppKit's dragging formations, which are read and set on NSDraggingSession. value()
 * is native, and fromValue resolves an int by passing it with all five constants to
 * JNI.enumFromValue.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name="AppKit/AppKit.h")
public enum NSDraggingFormation implements IntEnum<NSDraggingFormation>
{
    NSDraggingFormationDefault,
    NSDraggingFormationNone,
    NSDraggingFormationPile,
    NSDraggingFormationList,
    NSDraggingFormationStack;

    public native int value();
    public static NSDraggingFormation fromValue(int aValue) {
        return JNI.enumFromValue(aValue, values());
    }
}
