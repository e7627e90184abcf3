package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

/**
 * A new autorelease pool; objects autoreleased while it is the innermost pool are released when
 * it drains.
 */
public class NSAutoreleasePool extends NSObject {

    public static NSAutoreleasePool create() {
        return new NSAutoreleasePool();
    }

    public NSAutoreleasePool() {
        super(ObjcMessenger.msgSend(Pointer.class, INSTANCE.objc_getClass("NSAutoreleasePool"), selector("new")));
    }

    public NSAutoreleasePool(Pointer p) {
        super(p);
    }

    public void drain() {
        ObjcMessenger.msgSend(void.class, this, selector("drain"));
    }
}
