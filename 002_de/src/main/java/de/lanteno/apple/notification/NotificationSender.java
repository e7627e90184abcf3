/*
 * Posts a notification with a title, text and the default sound through the user notification
 * center. On systems older than the version the check requires, it silently does nothing. The OS
 * check runs once, when the class is initialized, and every send shares its result.
 */
package de.lanteno.apple.notification;

import de.lanteno.platform.HardwareSupport;
import de.lanteno.support.Notification;
import de.lanteno.support.Notifier;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.NSUserNotification;
import de.lanteno.apple.frameworks.foundation.NSUserNotificationCenter;

/**
 * Sends notifications through the user notification center.
 */
public class NotificationSender implements Notifier {

    private static final boolean supported = checkOsVersion();

    @Override
    public void send(Notification message) {
        if (!supported) {
            return;
        }
        // Native objects created during the send are gathered in this pool, and draining it in
        // finally releases them even if a call throws.
        NSAutoreleasePool pool = new NSAutoreleasePool();
        try {
            NSUserNotificationCenter center = NSUserNotificationCenter.defaultUserNotificationCenter();
            NSUserNotification e = NSUserNotification.create();
            e.setTitle(NSString.create(message.getTitle()));
            e.setInformativeText(NSString.create(message.getText()));
            e.setSoundName(NSUserNotification.NSUserNotificationDefaultSoundName.get());
            center.scheduleNotification(e);
        } finally {
            pool.drain();
        }
    }

    /**
     * This is only supported from 10.8 and up.
     */
    private static boolean checkOsVersion() {
        // Version is at least 10.8
        if (HardwareSupport.isAtLeast("10.8")) {
            return true;
        }

        return false;
    }

}
