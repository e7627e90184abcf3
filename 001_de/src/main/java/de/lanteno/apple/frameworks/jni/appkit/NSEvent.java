/*
 * Builds AppKit drag events for a window by passing the window's raw id and the event fields to a
 * native factory and wrapping the id it returns.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSEvent extends NSObject {

    private NSEvent(long id, boolean retain) {
        super(id, retain);
    }

    /**
     * keyWindow must not be null, since its id is read directly. The new event is wrapped with
     * retain set to false.
     */
    public static NSEvent newDragEvent(NSWindow keyWindow, long timestamp, int eventNumber, int clickCount) {
        long newDragEvent = newDragEvent(keyWindow.id, timestamp, eventNumber, clickCount);
        return new NSEvent(newDragEvent, false);
    }

    @NativeExport
    private static native long newDragEvent(long keyWindowId, long timestamp, int eventNumber, int clickCount);
}
