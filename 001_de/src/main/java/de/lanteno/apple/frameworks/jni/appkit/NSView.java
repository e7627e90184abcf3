/*
 * Wraps an AppKit view so a drag can be started from it: the native method takes the dragging
 * items, the triggering event and a source, and returns the session it begins.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSView extends NSObject {

    private NSView(long id, boolean retain) {
        super(id, retain);
    }

    @NativeExport
    public native NSDraggingSession beginDraggingSessionWithItems_event_source(NSArray items, final NSEvent event, NSDraggingSource source);

}
