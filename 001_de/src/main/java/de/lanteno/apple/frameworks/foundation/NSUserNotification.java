/*
 * Builds a user notification by sending it Objective-C messages. create() makes a new instance
 * from the NSUserNotification class and autoreleases it, and the setters fill in its title,
 * informative text and sound name. StringConstant looks up a named NSString global that Foundation
 * exports each time value() is called, such as the default sound name to pass to setSoundName.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

/**
 * A notification for NSUserNotificationCenter: title, informative text and sound.
 */
public class NSUserNotification extends NSObject {

    /**
     * Foundation's name of the default notification sound.
     */
    public static final StringConstant NSUserNotificationDefaultSoundName = new StringConstant("NSUserNotificationDefaultSoundName");

    public NSUserNotification() {
        super();
    }

    public NSUserNotification(Pointer p) {
        super(p);
    }

    /**
     * A new, autoreleased notification; an NSAutoreleasePool must be in place.
     */
    public static NSUserNotification create() {
        final Pointer clazz = INSTANCE.objc_getClass("NSUserNotification");
        final NSUserNotification notification = ObjcMessenger.msgSend(NSUserNotification.class, clazz, selector("new"));
        // Balances the reference that new returns, so the pool releases the notification when it
        // drains.
        notification.autorelease();
        return notification;
    }

    public void setTitle(NSString title) {
        ObjcMessenger.msgSend(Void.class, this, selector("setTitle:"), title);
    }

    public void setInformativeText(NSString text) {
        ObjcMessenger.msgSend(Void.class, this, selector("setInformativeText:"), text);
    }

    public void setSoundName(NSString soundName) {
        ObjcMessenger.msgSend(Void.class, this, selector("setSoundName:"), soundName);
    }

    /**
     * An NSString constant that Foundation exports, read when first asked for.
     */
    public static final class StringConstant {
        private final String symbol;

        StringConstant(String symbol) {
            this.symbol = symbol;
        }

        public NSString value() {
            // The symbol's address holds the NSString pointer, so it is read at offset 0; nothing
            // is cached, so each call looks the symbol up again.
            final Pointer address = NativeLibrary.getInstance("Foundation").getGlobalVariableAddress(symbol);
            return new NSString(address.getPointer(0));
        }
    }
}
