/*
 * Wraps an AppKit dragging image component: one piece of a drag image, created for a key and given
 * contents and a frame. The two standard keys are fetched natively once, at class initialization.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSRect;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSDraggingImageComponent extends NSObject
{
    @NativeFunction(name="NSDraggingImageComponentIconKey")
    static private native NSString NSDraggingImageComponentIconKey();
    @NativeFunction(name="NSDraggingImageComponentLabelKey")
    static private native NSString NSDraggingImageComponentLabelKey();

    /**
     * The constructor is private, so instances come from this factory or from native code.
     */
    public native static NSDraggingImageComponent draggingImageComponentWithKey(NSString aId);

    private NSDraggingImageComponent(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    public native void setContents(NSImage contents);

    public native void setFrame(NSRect frame);

    public static final NSString NSDraggingImageComponentIconKey = NSDraggingImageComponentIconKey();
    public static final NSString NSDraggingImageComponentLabelKey = NSDraggingImageComponentLabelKey();
}
