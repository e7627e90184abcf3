package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

public class NSDictionary extends NSObject {

    /**
     * The key at each index of keys maps to the value at the same index of values.
     */
    public static NSDictionary create(NSArray keys, NSArray values) {
        return ObjcMessenger.msgSend(NSDictionary.class, INSTANCE.objc_getClass("NSDictionary"), selector("dictionaryWithObjects:forKeys:"), values, keys);
    }

    public NSDictionary() {
        super();
    }

    public NSDictionary(Pointer p) {
        super(p);
    }

    /**
     * Null when the key is absent.
     */
    public NSObject objectForKey(NSObject key) {
        return ObjcMessenger.msgSend(NSObject.class, this, selector("objectForKey:"), key);
    }
}
