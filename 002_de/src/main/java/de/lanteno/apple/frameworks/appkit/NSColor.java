/*
 * Exposes one AppKit color factory: it looks up the NSColor class object and sends the
 * four-component device-color selector with red, green, blue and alpha as Java floats. The answer
 * is wrapped as an NSColor, for example to pass to NSWindow.setBackgroundColor.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSObject;

/**
 * NSColor class.
 *
 */
public class NSColor extends NSObject {

    public NSColor() {
    }

    public NSColor(Pointer pointer) {
        super(pointer);
    }

    /**
     * + (NSColor *)colorWithDeviceRed:(CGFloat)red green:(CGFloat)green blue:(CGFloat)blue alpha:(CGFloat)alpha
     */
    public static final NSColor colorWithDeviceRed_green_blue_alpha(float red, float green, float blue, float alpha) {
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSColor");
        Selector selector = Selector.selector("colorWithDeviceRed:green:blue:alpha:");
        return Messaging.send(NSColor.class, receiver, selector, red, green, blue, alpha);
    }
}
