/*
 * Wraps an AppKit view, obtained from NSWindow.contentView. It starts a drag session from an array
 * of dragging items, an event such as NSEvent.newDragEvent, and a Java NSDraggingSource.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSView extends NSObject
{
    private NSView(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    @NativeExport
    public native NSDraggingSession beginDraggingSessionWithItems_event_source(NSArray items, NSEvent event, NSDraggingSource source);
}
