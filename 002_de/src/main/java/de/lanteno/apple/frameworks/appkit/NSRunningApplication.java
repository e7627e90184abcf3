/*
 * Looks up a running process by its process id and reads its localized, user-visible name. The
 * static factory sends to the NSRunningApplication class object. localizedName is then sent to the
 * instance it returned and comes back as an NSString wrapper.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.Foundation.Selector;
import de.lanteno.apple.frameworks.foundation.Messaging;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;

/**
 * NSRunningApplication class.
 *
 */
public class NSRunningApplication extends NSObject {

    public NSRunningApplication(Pointer pointer) {
        super(pointer);
    }

    public NSRunningApplication() {
        super();
    }

    /**
     * + (NSRunningApplication *)runningApplicationWithProcessIdentifier:(pid_t)pid;
     */
    public static NSRunningApplication runningApplicationWithProcessIdentifier(int pid) {
        Pointer receiver = Foundation.INSTANCE.objc_getClass("NSRunningApplication");
        Selector selector = Selector.selector("runningApplicationWithProcessIdentifier:");
        // pid is passed as a Java int, which matches the 32-bit pid_t of the native signature.
        return Messaging.send(NSRunningApplication.class, receiver, selector, pid);
    }

    /**
     * - (NSString *)localizedName;
     */
    public NSString localizedName() {
        Selector selector = Selector.selector("localizedName");
        return Messaging.send(NSString.class, this, selector);
    }
}
