/*
 * Wraps an AppKit pasteboard. The shared one comes from a class-level message, and its contents
 * are cleared or written through instance messages.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

public class NSPasteboard extends NSObject {

    public NSPasteboard() { }

    public NSPasteboard(Pointer peer) {
        super(peer);
    }

    public static NSPasteboard generalPasteboard() {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSPasteboard");
        Foundation.Selector sel = Foundation.Selector.selector("generalPasteboard");
        return ObjcMessenger.msgSend(NSPasteboard.class, cls, sel);
    }

    /**
     * The objects go out as a single NSArray argument, and the native success flag is returned as
     * a Java boolean.
     */
    public boolean writeObjects(NSArray objects) {
        Foundation.Selector sel = Foundation.Selector.selector("writeObjects:");
        return ObjcMessenger.msgSend(boolean.class, this, sel, objects);
    }

    public void clearContents() {
        Foundation.Selector sel = Foundation.Selector.selector("clearContents");
        // Sends clearContents with no arguments and discards any reply.
        ObjcMessenger.msgSend(void.class, this, sel);
    }

}
