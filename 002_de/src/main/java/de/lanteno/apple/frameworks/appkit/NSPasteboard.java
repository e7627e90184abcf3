/*
 * Gives Java access to the system-wide general pasteboard so its contents can be replaced. Obtain
 * it with generalPasteboard, call clearContents, then call writeObjects. AppKit expects the
 * contents to be cleared before a new write, and writeObjects reports success as a boolean.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSObject;

/**
 * NSPasteboard class.
 *
 */
public class NSPasteboard extends NSObject {

    public NSPasteboard() {
    }

    public NSPasteboard(Pointer pointer) {
        super(pointer);
    }

    /**
     * + (instancetype)generalPasteboard
     *
     * Returns the general pasteboard.
     *
     */
    public static NSPasteboard generalPasteboard() {
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSPasteboard");
        Selector selector = Selector.selector("generalPasteboard");
        return Messaging.send(NSPasteboard.class, receiver, selector);
    }

    /**
     * - (BOOL)writeObjects:(NSArray<id<NSPasteboardWriting>> *)objects;
     */
    public boolean writeObjects(NSArray objects) {
        Selector selector = Selector.selector("writeObjects:");
        return Messaging.send(Boolean.TYPE, this, selector, objects);
    }

    /**
     * - (NSInteger)clearContents;
     */
    public void clearContents() {
        Selector selector = Selector.selector("clearContents");
        // The native method returns an NSInteger change count; sending with Void.TYPE drops it, so
        // callers cannot read the new count here.
        Messaging.send(Void.TYPE, this, selector);
    }
}
