/*
 * Posts a user notification whose title and text come from the visited BindingContext, using the
 * default sound. Support is checked once against the platform version when the class loads. On
 * unsupported systems visit returns silently.
 */
package de.lanteno.apple.notification;

import de.lanteno.inject.BindingContext;
import de.lanteno.inject.Visitor;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.NSUserNotification;
import de.lanteno.apple.frameworks.foundation.NSUserNotificationCenter;
import de.lanteno.process.Platform;

public class NotificationSender implements Visitor {

    private static final boolean enabled = isSupported();

    @Override
    public void visit(BindingContext bc) {
        if (!enabled) {
            return;
        }
        // The pool is drained in finally, so autoreleased objects created below are freed even if
        // scheduling throws.
        final NSAutoreleasePool pool = new NSAutoreleasePool();
        try {
            final NSUserNotificationCenter center = NSUserNotificationCenter.defaultUserNotificationCenter();
            final NSUserNotification notification = NSUserNotification.create();
            notification.setTitle(NSString.create(bc.getTitle()));

            notification.setInformativeText(NSString.create(bc.getText()));
            notification.setSoundName(NSUserNotification.NSUserNotificationDefaultSoundName.value());
            center.scheduleNotification(notification);
        } finally {
            pool.drain();
        }
    }

    private static boolean isSupported() {
        // True for 10.8 or newer; any older version disables the sender for the whole run.
        if (Platform.isVersionAtLeast("10.8")) {
            return true;
        }
        return false;
    }
}
