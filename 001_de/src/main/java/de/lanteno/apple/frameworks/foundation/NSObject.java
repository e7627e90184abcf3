/*
 * Base Java wrapper around an Objective-C object pointer that sends common NSObject messages
 * through ObjcMessenger, looking up each selector on every call; the Foundation wrappers here
 * extend it.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.ID;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;

public class NSObject extends ID {

    public NSObject(Pointer p) {
        super(p);
    }

    public NSObject() {
        super();
    }

    /**
     * selectorString becomes a selector and is passed first, with arg as the object handed to it
     * and flag as the wait option, so the receiver runs that selector on the main thread.
     */
    public void performSelectorOnMainThread_WithObject_waitUntilDone(String selectorString, NSObject arg, boolean flag) {
        final Selector selector = selector("performSelectorOnMainThread:withObject:waitUntilDone:");
        final Selector sel = selector(selectorString);
        ObjcMessenger.msgSend(void.class, this, selector, sel, arg, flag);
    }

    /**
     * Returns this same wrapper rather than the value the message returns, so calls can be
     * chained.
     */
    public NSObject autorelease() {
        final Selector selector = selector("autorelease");
        ObjcMessenger.msgSend(void.class, this, selector);
        return this;
    }

    public Pointer superClass() {
        final Selector selector = selector("superclass");
        return ObjcMessenger.msgSend(Pointer.class, this, selector);
    }

    public NSString className() {
        final Selector selector = selector("className");
        return ObjcMessenger.msgSend(NSString.class, this, selector);
    }

    public boolean isEqual(NSObject other) {
        final Selector selector = selector("isEqual:");
        return ObjcMessenger.msgSend(Boolean.class, this, selector, other).booleanValue();
    }

    /**
     * clazz is a raw class pointer, such as one from objc_getClass or from superClass().
     */
    public boolean isKindOfClass(Pointer clazz) {
        final Selector selector = selector("isKindOfClass:");
        return ObjcMessenger.msgSend(Boolean.class, this, selector, clazz).booleanValue();
    }

}
