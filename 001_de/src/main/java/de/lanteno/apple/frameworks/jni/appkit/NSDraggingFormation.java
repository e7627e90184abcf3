/*
 * Mirrors AppKit's dragging-formation values as a Java enum. Its native value() returns the AppKit
 * number for each constant, and fromValue turns a number back into a constant through
 * JNI.enumFromValue.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader("AppKit/AppKit.h")
public enum NSDraggingFormation implements IntEnum<NSDraggingFormation> {
    NSDraggingFormationDefault,
    NSDraggingFormationNone,
    NSDraggingFormationPile,
    NSDraggingFormationList,
    NSDraggingFormationStack,
    ;
    @Override
    public native int value();

    public static NSDraggingFormation fromValue(int value) {
        return JNI.enumFromValue(value, NSDraggingFormation.values());
    }
}
