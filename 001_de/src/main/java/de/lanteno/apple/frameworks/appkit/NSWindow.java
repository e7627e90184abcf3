package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

/**
 * Each method looks up its selector by name and sends it through ObjcMessenger. The selector
 * string must match the Objective-C method exactly.
 */
public class NSWindow extends NSObject {

    public NSWindow() {
        super();
    }

    public NSWindow(Pointer p) {
        super(p);
    }

    public void setBackgroundColor(NSColor color) {
        Foundation.Selector sel = Foundation.Selector.selector("setBackgroundColor:");
        ObjcMessenger.msgSend(void.class, this, sel, color);
    }

    public void setCollectonBehaviour(int behaviour) {
        Foundation.Selector sel = Foundation.Selector.selector("setCollectionBehavior:");
        ObjcMessenger.msgSend(void.class, this, sel, behaviour);
    }

    public boolean isMiniaturized() {
        Foundation.Selector sel = Foundation.Selector.selector("isMiniaturized");
        // The reply arrives boxed as a Boolean and is unboxed here.
        return ObjcMessenger.msgSend(Boolean.class, this, sel).booleanValue();
    }
}
