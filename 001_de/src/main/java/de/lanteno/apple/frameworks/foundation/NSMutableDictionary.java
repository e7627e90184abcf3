/*
 * Wraps NSMutableDictionary: dictionary() asks the class object for a new empty instance, and the
 * two instance methods change the wrapped dictionary in place; lookups are inherited from
 * NSDictionary.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

public class NSMutableDictionary extends NSDictionary {

    /**
     * A new empty, autoreleased dictionary.
     */
    public static NSMutableDictionary dictionary() {
        return ObjcMessenger.msgSend(NSMutableDictionary.class, INSTANCE.objc_getClass("NSMutableDictionary"), selector("dictionary"));
    }

    public NSMutableDictionary() {
        super();
    }

    public NSMutableDictionary(Pointer p) {
        super(p);
    }

    /**
     * Entries of other replace those already held under equal keys.
     */
    public void addEntriesFromDictionary(NSDictionary other) {
        ObjcMessenger.msgSend(void.class, this, selector("addEntriesFromDictionary:"), other);
    }

    /**
     * The value comes before the key, as in the selector; a key that is already present gets the
     * new value.
     */
    public void setObjectForKey(NSObject value, NSObject key) {
        ObjcMessenger.msgSend(void.class, this, selector("setObject:forKey:"), value, key);
    }
}
