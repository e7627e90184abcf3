/*
 * Wraps an AppKit window with a single operation, setting its background color; the window usually
 * comes from NSApplication.keyWindow and the color from an NSColor factory.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSObject;

/**
 * NSWindow class.
 *
 */
public class NSWindow extends NSObject {

    public NSWindow() {
    }

    public NSWindow(Pointer pointer) {
        super(pointer);
    }

    /**
     * - (void)setBackgroundColor:(NSColor *)color;
     */
    public void setBackgroundColor(NSColor color) {
        Selector selector = Selector.selector("setBackgroundColor:");
        Messaging.send(Void.TYPE, this, selector, color);
    }
}
