/*
 * Wraps an AppKit dragging item built around a pasteboard writer with
 * allocAndInitWithPasteboardWriter. Its frame and contents can be set directly. Its image
 * components can also be supplied on demand through a block that calls back into a Java
 * ImageComponentsProvider.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.apple.frameworks.jni.foundation.NSRect;
import de.lanteno.jni.Block;
import de.lanteno.jni.NativeClass;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSDraggingItem extends NSObject {

    private NSDraggingItem(long id, boolean retain) {
        super(id, retain);
    }

    public native NSRect draggingFrame();

    public native void setDraggingFrame(NSRect newValue);

    @NativeExport
    public static native NSDraggingItem allocAndInitWithPasteboardWriter(NSObject pasteboardWriter);

    public native void setDraggingFrame_contents(NSRect frame, NSObject obj);

    @NativeExport
    public native void setImageComponentsProvider(Block<ImageComponentsProvider> provider);

    /**
     * Implemented in Java and called from native code; it returns the array of dragging image
     * components to draw for the item.
     */
    @NativeClass
    public interface ImageComponentsProvider {

        NSArray provideImageComponents();

    }

}
