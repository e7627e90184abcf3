/*
 * Wraps Foundation's NSArray: create sends arrayWithObjects: to the NSArray class object through
 * ObjcMessenger, while count and objectAtIndex: are sent to the wrapped instance.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

/**
 * An immutable NSArray of the given objects, in order.
 */
public class NSArray extends NSObject {

    public static NSArray create(NSObject... objects) {
        // One slot more than there are objects, so the terminator fits after them; three objects
        // give four slots, the last one null.
        Object[] args = new Object[objects.length + 1];
        System.arraycopy(objects, 0, args, 0, objects.length);
        // arrayWithObjects: takes a nil-terminated list
        args[objects.length] = null;
        return ObjcMessenger.msgSend(NSArray.class, INSTANCE.objc_getClass("NSArray"), selector("arrayWithObjects:"), args);
    }

    public NSArray() {
        super();
    }

    public NSArray(Pointer p) {
        super(p);
    }

    public long count() {
        return ObjcMessenger.msgSend(long.class, this, selector("count"));
    }

    /**
     * The index goes through unchecked, so it must be below count().
     */
    public NSObject objectAtIndex(long index) {
        return ObjcMessenger.msgSend(NSObject.class, this, selector("objectAtIndex:"), index);
    }
}
