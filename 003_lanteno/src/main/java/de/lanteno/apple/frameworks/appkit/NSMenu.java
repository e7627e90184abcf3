/*
 * Thin wrapper for an AppKit menu that sends each call as an Objective-C message through
 * ObjcMessenger. alloc messages the class, and the other methods message this instance, wrapping
 * replies as NSMenuItem or NSObject.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

public class NSMenu extends NSObject {

    public NSMenu() { }

    public NSMenu(Pointer peer) {
        super(peer);
    }

    /**
     * Returns an allocation only; no init message is sent here.
     */
    public final static NSMenu alloc() {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSMenu");
        Foundation.Selector sel = Foundation.Selector.selector("alloc");
        return ObjcMessenger.msgSend(NSMenu.class, cls, sel);
    }

    public NSMenuItem itemAtIndex(int atIndex) {
        Foundation.Selector sel = Foundation.Selector.selector("itemAtIndex:");
        // The int index is widened to long so that it is passed as a 64-bit value.
        return ObjcMessenger.msgSend(NSMenuItem.class, this, sel, (long) atIndex);
    }

    public void insertItem_atIndex(NSMenuItem menuItem, int theIndex) {
        Foundation.Selector sel = Foundation.Selector.selector("insertItem:atIndex:");
        // The index is widened to long in the same way; the item goes first, matching the order in
        // the selector.
        ObjcMessenger.msgSend(void.class, this, sel, menuItem, (long) theIndex);
    }

    public void setDelegate(NSObject delegate) {
        Foundation.Selector sel = Foundation.Selector.selector("setDelegate:");
        ObjcMessenger.msgSend(void.class, this, sel, delegate);
    }

    public NSObject delegate() {
        Foundation.Selector sel = Foundation.Selector.selector("delegate");
        return ObjcMessenger.msgSend(NSObject.class, this, sel);
    }

}
