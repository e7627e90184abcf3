/*
 * Wraps an AppKit dragging image component, one layer of the image shown for a dragged item. The
 * icon and label key constants are read from native code once, during class initialization. A
 * component is created for a key with draggingImageComponentWithKey and then given its image and
 * frame through native setters.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSRect;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeSymbol;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSDraggingImageComponent extends NSObject {

    public static final NSString NSDraggingImageComponentIconKey;
    public static final NSString NSDraggingImageComponentLabelKey;

    static {
        NSDraggingImageComponentIconKey = NSDraggingImageComponentIconKey();
        NSDraggingImageComponentLabelKey = NSDraggingImageComponentLabelKey();
    }

    @NativeSymbol("NSDraggingImageComponentIconKey")
    private static native NSString NSDraggingImageComponentIconKey();

    @NativeSymbol("NSDraggingImageComponentLabelKey")
    private static native NSString NSDraggingImageComponentLabelKey();

    /**
     * Private, so Java code obtains instances only through draggingImageComponentWithKey.
     */
    private NSDraggingImageComponent(long id, boolean retain) {
        super(id, retain);
    }

    public static native NSDraggingImageComponent draggingImageComponentWithKey(NSString key);

    public native void setContents(NSImage image);

    public native void setFrame(NSRect frame);
}
