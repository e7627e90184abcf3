/*
 * Java wrapper for the AppKit application object. Each method builds a selector and sends it
 * through ObjcMessenger, turning the reply into the requested Java class. The shared instance
 * comes from a message to the class. Its menu, key window and presentation options are read from
 * that instance, and the options bit mask is decoded into a set of enum constants.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

import java.util.LinkedHashSet;
import java.util.Set;

public class NSApplication extends NSObject {

    public NSApplication() { }

    public NSApplication(Pointer peer) {
        super(peer);
    }

    /**
     * Looks up the NSApplication class by name and sends the message to the class itself, not to
     * an instance.
     */
    public final static NSApplication sharedApplication() {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSApplication");
        Foundation.Selector sel = Foundation.Selector.selector("sharedApplication");
        return ObjcMessenger.msgSend(NSApplication.class, cls, sel);
    }

    public NSMenu mainMenu() {
        Foundation.Selector sel = Foundation.Selector.selector("mainMenu");
        return ObjcMessenger.msgSend(NSMenu.class, this, sel);
    }

    public void orderFrontCharacterPalette(NSObject sender) {
        Foundation.Selector sel = Foundation.Selector.selector("orderFrontCharacterPalette:");
        ObjcMessenger.msgSend(void.class, this, sel, sender);
    }

    public NSWindow keyWindow() {
        Foundation.Selector sel = Foundation.Selector.selector("keyWindow");
        return ObjcMessenger.msgSend(NSWindow.class, this, sel);
    }

    public Set<PresentationOption> presentationOptions() {
        Foundation.Selector sel = Foundation.Selector.selector("presentationOptions");
        // The reply is requested as an Integer and unboxed, then split into flags by fromMask.
        return PresentationOption.fromMask(ObjcMessenger.msgSend(Integer.class, this, sel).intValue());
    }

    /**
     * Every value except the default is a single bit. The default is 0, and NSFullScreenWindowMask
     * sits at bit 14, leaving bits 12 and 13 without a constant.
     */
    public static enum PresentationOption {
        NSApplicationPresentationDefault(0),
        NSApplicationPresentationAutoHideDock(1 << 0),
        NSApplicationPresentationHideDock(1 << 1),
        NSApplicationPresentationAutoHideMenuBar(1 << 2),
        NSApplicationPresentationHideMenuBar(1 << 3),
        NSApplicationPresentationDisableAppleMenu(1 << 4),
        NSApplicationPresentationDisableProcessSwitching(1 << 5),
        NSApplicationPresentationDisableForceQuit(1 << 6),
        NSApplicationPresentationDisableSessionTermination(1 << 7),
        NSApplicationPresentationDisableHideApplication(1 << 8),
        NSApplicationPresentationDisableMenuBarTransparency(1 << 9),
        NSApplicationPresentationFullScreen(1 << 10),
        NSApplicationPresentationAutoHideToolbar(1 << 11),
        NSFullScreenWindowMask(1 << 14);

        public final int value;

        private PresentationOption(int value) {
            this.value = value;
        }

        /**
         * Walks the constants in declaration order, so the LinkedHashSet keeps that order. For
         * example, mask 10 (binary 1010) yields HideDock and HideMenuBar. The default constant is
         * never added, since its value is 0. Mask 0 gives an empty set, and bits with no constant
         * are dropped.
         */
        public static Set<PresentationOption> fromMask(int mask) {
            Set<PresentationOption> result = new LinkedHashSet<PresentationOption>();

            for (PresentationOption presOption : PresentationOption.values()) {
                if ((mask & presOption.value) != 0) {
                    result.add(presOption);
                }
            }

            return result;
        }
    }

}
