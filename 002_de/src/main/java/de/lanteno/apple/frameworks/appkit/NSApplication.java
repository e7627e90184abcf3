/*
 * Wraps the AppKit application object so Java code can reach its main menu, key window, character
 * palette and presentation options. Every method names an Objective-C selector and hands it to
 * Messaging.send, together with a receiver and the expected Java return type. The static
 * sharedApplication targets the class object found by objc_getClass. The instance methods target
 * this wrapper's own native object, so they are normally called on the instance that
 * sharedApplication returns.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSObject;

import java.util.Set;

/**
 * NSApplication class.
 *
 */
public class NSApplication extends NSObject {

    public NSApplication() {
        super();
    }

    public NSApplication(Pointer pointer) {
        super(pointer);
    }

    /**
     * + (NSApplication *)sharedApplication;
     */
    public static final NSApplication sharedApplication() {
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSApplication");
        Selector selector = Selector.selector("sharedApplication");
        return Messaging.send(NSApplication.class, receiver, selector);
    }

    /**
     * Main menu of this application.
     *
     * - (NSMenu *)mainMenu;
     */
    public NSMenu mainMenu() {
        Selector s = Selector.selector("mainMenu");
        return Messaging.send(NSMenu.class, this, s);
    }

    /**
     * - (IBAction)orderFrontCharacterPalette:(id)sender;
     */
    public void orderFrontCharacterPalette(NSObject sender) {
        Selector s = Selector.selector("orderFrontCharacterPalette:");
        Messaging.send(Void.TYPE, this, s, sender);
    }

    /**
     * The application's key window.
     *
     * - (NSWindow *)keyWindow;
     */
    public NSWindow keyWindow() {
        Selector s = Selector.selector("keyWindow");
        return Messaging.send(NSWindow.class, this, s);
    }

    /**
     * The presentation options currently in use.
     * - (NSApplicationPresentationOptions)presentationOptions;
     */
    public Set<NSApplicationPresentationOption> presentationOptions() {
        Selector s = Selector.selector("presentationOptions");
        // The raw options come back as an Integer and are unpacked into enum constants; for
        // example, 10 gives HideDock (2) and HideMenuBar (8).
        return NSApplicationPresentationOption.fromMask(Messaging.send(Integer.class, this, s));
    }

}
