package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

/**
 * The user notification center (macOS 10.8 and later) that shows NSUserNotifications.
 */
public class NSUserNotificationCenter extends NSObject {

    public NSUserNotificationCenter() {
        super();
    }

    public NSUserNotificationCenter(Pointer p) {
        super(p);
    }

    public static NSUserNotificationCenter defaultUserNotificationCenter() {
        final Pointer clazz = INSTANCE.objc_getClass("NSUserNotificationCenter");
        return ObjcMessenger.msgSend(NSUserNotificationCenter.class, clazz, selector("defaultUserNotificationCenter"));
    }

    /**
     * Delivers the notification at its delivery date, or at once when it has none.
     */
    public void scheduleNotification(NSUserNotification notification) {
        ObjcMessenger.msgSend(Void.class, this, selector("scheduleNotification:"), notification);
    }
}
