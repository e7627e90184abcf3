/*
 * Wraps a Foundation NSNumber object, held by its native pointer, and reads its Boolean value by
 * sending it the boolValue message.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

public class NSNumber extends NSObject {

    public NSNumber() {
        super();
    }

    public NSNumber(Pointer p) {
        super(p);
    }

    public boolean boolValue() {
        return ObjcMessenger.msgSend(boolean.class, this, selector("boolValue")).booleanValue();
    }
}
