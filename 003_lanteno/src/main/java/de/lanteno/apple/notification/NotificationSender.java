/*
 * Posts each property it hears as a macOS user notification, with the property name as the title
 * and its value as the text, plus the default sound. Support is checked once when the class loads;
 * where it is lacking, every call returns at once.
 */
package de.lanteno.apple.notification;

import de.lanteno.inject.PropertyListener;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.NSUserNotification;
import de.lanteno.apple.frameworks.foundation.NSUserNotificationCenter;
import de.lanteno.platform.HardwareSupport;

public class NotificationSender implements PropertyListener {
    
    /**
     * Evaluated once during class initialization and never rechecked afterwards.
     */
    private static final boolean SUPPORTED = isSupported();

    @Override
    public void onProperty(Property property) {
        
        if (!SUPPORTED) {
            return;
        }
        
        // The pool gathers Objective-C objects autoreleased while the notification is built.
        // Draining it in finally releases them even when a call throws.
        NSAutoreleasePool autoreleasePool = new NSAutoreleasePool();
        
        try {
            final NSUserNotificationCenter notificationCenter = NSUserNotificationCenter.defaultUserNotificationCenter();
            final NSUserNotification notification = NSUserNotification.create();

            notification.setTitle(NSString.create(property.getName()));
            notification.setInformativeText(NSString.create(property.getValue()));
            notification.setSoundName(NSUserNotification.NSUserNotificationDefaultSoundName.getValue());

            notificationCenter.scheduleNotification(notification);
            
        } finally {
            autoreleasePool.drain();
        }
    }
    
    private static boolean isSupported() {
        // user notifications need OS X 10.8 or newer
        if (!HardwareSupport.isAtLeast("10.8")) {
            return false;
        }  
        
        return true;
    }
    
    
}
