/*
 * Wraps an AppKit event. Instances are built only through newDragEvent, which creates the event
 * natively for a window.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSEvent extends NSObject {

    /**
     * Passes the window's raw handle, so a null window throws NullPointerException. The result is
     * wrapped with the ownership flag false.
     */
    public static NSEvent newDragEvent(final NSWindow aNSWindow, long anUptime, int anIndex, int aNumber)
    {
        return new NSEvent(newDragEvent(aNSWindow.handle, anUptime, anIndex, aNumber), false);
    }

    @NativeExport
    private static native long newDragEvent(long window, long uptime, int index, int number);

    private NSEvent(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }
}
