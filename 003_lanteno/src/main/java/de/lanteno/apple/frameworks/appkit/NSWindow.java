/*
 * Wraps an AppKit window with setters for background colour and collection behaviour and a
 * miniaturized query, each sent as one message through ObjcMessenger.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

public class NSWindow extends NSObject {

    /**
     * Masks for bits 7, 8 and 9, that is 128, 256 and 512. They can be ORed together; for example,
     * BIT_7 | BIT_9 is 640.
     */
    public interface WindowMasks {

        int BIT_7 = 1 << 7;
        int BIT_8 = 1 << 8;
        int BIT_9 = 1 << 9;

    }

    public NSWindow() { }

    public NSWindow(Pointer peer) {
        super(peer);
    }

    public void setBackgroundColor(NSColor color) {
        Foundation.Selector sel = Foundation.Selector.selector("setBackgroundColor:");
        ObjcMessenger.msgSend(void.class, this, sel, color);
    }

    public void setCollectonBehaviour(int behaviour) {
        // behaviour is sent unchanged as an int bit mask.
        Foundation.Selector sel = Foundation.Selector.selector("setCollectionBehavior:");
        ObjcMessenger.msgSend(void.class, this, sel, behaviour);
    }

    /**
     * check if the window is currently miniaturized
     */
    public boolean isMiniaturized() {
        // The reply is requested as a Boolean and then unboxed.
        return ObjcMessenger.msgSend(Boolean.class, this, Foundation.Selector.selector("isMiniaturized")).booleanValue();
    }

}
