/*
 * Wraps a running AppKit dragging session, as returned by
 * NSView.beginDraggingSessionWithItems_event_source. It controls whether items animate back on
 * cancel or failure, and which NSDraggingFormation they use.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSDraggingSession extends NSObject
{
    private NSDraggingSession(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    public native boolean animatesToStartingPositionsOnCancelOrFail();
    public native void setAnimatesToStartingPositionsOnCancelOrFail(boolean flag);

    public native NSDraggingFormation draggingFormation();
    public native void setDraggingFormation(NSDraggingFormation formation);
}
