/*
 * Wraps an AppKit running-application record. One is looked up by process identifier through a
 * message to the class, and its localized name is then read back as an NSString.
 */
package de.lanteno.apple.frameworks.appkit;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.foundation.Foundation;
import de.lanteno.apple.frameworks.foundation.NSObject;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.apple.frameworks.foundation.ObjcMessenger;

public class NSRunningApplication extends NSObject {

    public NSRunningApplication(Pointer peer) {
        super(peer);
    }

    public NSRunningApplication() {
    }

    /**
     * param is the process identifier, sent as an int to the class object rather than to an
     * instance.
     */
    public static NSRunningApplication runningApplicationWithProcessIdentifier(int param) {
        Pointer cls = Foundation.INSTANCE.objc_getClass("NSRunningApplication");
        Foundation.Selector sel = Foundation.Selector.selector("runningApplicationWithProcessIdentifier:");
        return ObjcMessenger.msgSend(NSRunningApplication.class, cls, sel, param);
    }

    public NSString localizedName() {
        Foundation.Selector sel = Foundation.Selector.selector("localizedName");
        return ObjcMessenger.msgSend(NSString.class, this, sel);
    }

}
