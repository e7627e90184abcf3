/*
 * Wraps an AppKit dragging session with native getters and setters for whether items animate back
 * to their start when a drag is cancelled or fails, and for how dragged items are arranged.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSDraggingSession extends NSObject {

    private NSDraggingSession(long id, boolean retain) {
        super(id, retain);
    }

    public native boolean animatesToStartingPositionsOnCancelOrFail();

    public native void setAnimatesToStartingPositionsOnCancelOrFail(boolean b);

    public native NSDraggingFormation draggingFormation();

    public native void setDraggingFormation(NSDraggingFormation formation);
}
