/*
 * Wraps the AppKit colour class. Its one factory sends four float components to the class object
 * and wraps the colour it returns.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

public class NSColor extends NSObject {

    public NSColor() { }

    public NSColor(Pointer peer) {
        super(peer);
    }

    /**
     * The four parts of the selector match the arguments in order: red, green, blue, then alpha.
     */
    public final static NSColor colorWithDeviceRed_green_blue_alpha(float red, float green, float blue, float alpha) {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSColor");
        Foundation.Selector sel = Foundation.Selector.selector("colorWithDeviceRed:green:blue:alpha:");
        return ObjcMessenger.msgSend(NSColor.class, cls, sel, red, green, blue, alpha);
    }

}
