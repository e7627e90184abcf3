/*
 * Wraps NSBundle: the two static factories message the NSBundle class object, and
 * objectForInfoDictionaryKey: asks the wrapped bundle for a value of its info dictionary.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFURL;

public class NSBundle extends NSObject {

    /**
     * The bundle that holds the current process's executable.
     */
    public static NSBundle mainBundle() {
        return ObjcMessenger.msgSend(NSBundle.class, INSTANCE.objc_getClass("NSBundle"), selector("mainBundle"));
    }

    /**
     * The bundle at the given file URL, or null if none is there.
     */
    public static NSBundle withUrl(CFURL url) {
        return ObjcMessenger.msgSend(NSBundle.class, INSTANCE.objc_getClass("NSBundle"), selector("bundleWithURL:"), url);
    }

    public NSBundle() {
        super();
    }

    public NSBundle(Pointer p) {
        super(p);
    }

    /**
     * The Java key is wrapped in a new NSString on every call; the value comes back typed only as
     * NSObject, whatever kind of value it is.
     */
    public NSObject objectForInfoDictionaryKey(String key) {
        return ObjcMessenger.msgSend(NSObject.class, this, selector("objectForInfoDictionaryKey:"), NSString.create(key));
    }
}
