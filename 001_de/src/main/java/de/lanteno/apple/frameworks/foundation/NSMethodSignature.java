package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

/**
 * An Objective-C method signature: the argument and return types of a method, as type encodings.
 * Arguments 0 and 1 of every signature are self and _cmd.
 */
public class NSMethodSignature extends NSObject {

    /**
     * Asks the NSMethodSignature class for the signature described by the given type encoding,
     * for example "v@:@" for a void method taking one object.
     */
    public static NSMethodSignature signatureWithObjCTypes(String types) {
        final Pointer pointer = INSTANCE.objc_getClass("NSMethodSignature");
        return ObjcMessenger.msgSend(NSMethodSignature.class, pointer, selector("signatureWithObjCTypes:"), types);
    }

    public NSMethodSignature() {
        super();
    }

    public NSMethodSignature(Pointer p) {
        super(p);
    }

    public int numberOfArguments() {
        return ObjcMessenger.msgSend(long.class, this, selector("numberOfArguments")).intValue();
    }

    public String getArgumentTypeAtIndex(int index) {
        return ObjcMessenger.msgSend(String.class, this, selector("getArgumentTypeAtIndex:"), (long) index);
    }
}
