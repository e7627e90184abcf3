/*
 * Wraps an AppKit dragging item built from a pasteboard writer. It is given a frame and contents
 * directly, or a provider that returns an array of image components.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.apple.frameworks.jni.foundation.NSRect;
import de.lanteno.jni.Block;
import de.lanteno.jni.NativeClass;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSDraggingItem extends NSObject {

    private NSDraggingItem(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    public native NSRect draggingFrame();
    public native void setDraggingFrame(NSRect frame);

    @NativeExport
    public native static NSDraggingItem allocAndInitWithPasteboardWriter(NSObject pasteboardWriter);

    public native void setDraggingFrame_contents(NSRect frame, NSObject contents);

    /**
     * The provider is wrapped in a Block, so native code calls provideImageComponents back into
     * Java.
     */
    @NativeExport
    public native void setImageComponentsProvider(Block<ImageComponentsProvider> provider);
    @NativeClass
    public interface ImageComponentsProvider {
        NSArray provideImageComponents();
    }
}
