/*
 * Wraps an AppKit menu so Java code can build and inspect it: a class-level alloc, indexed item
 * access and insertion, and getting and setting the delegate. Each call builds a selector and
 * forwards it through Messaging.send with this wrapper as the receiver, except alloc, which
 * targets the class object.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSObject;

/**
 * NSMenu class.
 *
 */
public class NSMenu extends NSObject {

    public NSMenu() {
    }

    public NSMenu(final Pointer pointer) {
        super(pointer);
    }

    /**
     * + (id)alloc;
     */
    public static final NSMenu alloc() {
        // alloc only reserves the object; by Objective-C convention an init message must follow
        // before the menu is used.
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSMenu");
        Selector selector = Selector.selector("alloc");
        return Messaging.send(NSMenu.class, receiver, selector);
    }

    /**
     * - (id)itemAtIndex:(NSInteger)index;
     */
    public NSMenuItem itemAtIndex(int index) {
        Selector selector = Selector.selector("itemAtIndex:");
        // The index is widened to long so the argument matches the 64-bit NSInteger of the native
        // signature.
        return Messaging.send(NSMenuItem.class, this, selector, (long) index);
    }

    /**
     * - (void)insertItem:(NSMenuItem *)newItem atIndex:(NSInteger)index;
     */
    public void insertItem_atIndex(NSMenuItem newItem, int index) {
        Selector selector = Selector.selector("insertItem:atIndex:");
        Messaging.send(Void.TYPE, this, selector, newItem, (long) index);
    }

    /**
     * - (void)setDelegate:(id)anObject;
     */
    public void setDelegate(NSObject anObject) {
        Selector selector = Selector.selector("setDelegate:");
        Messaging.send(Void.TYPE, this, selector, anObject);
    }

    /**
     * - (id<NSMenuDelegate>)delegate;
     */
    public NSObject delegate() {
        Selector selector = Selector.selector("delegate");
        return Messaging.send(NSObject.class, this, selector);
    }

}
