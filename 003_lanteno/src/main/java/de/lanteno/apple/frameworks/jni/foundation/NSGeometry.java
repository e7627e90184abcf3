/*
 * Library holder for the native NSMakeRect, which builds an NSRect struct from four doubles.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.Library;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSGeometry extends Library {

    public static native NSRect NSMakeRect(double x, double y, double width, double height);
}
