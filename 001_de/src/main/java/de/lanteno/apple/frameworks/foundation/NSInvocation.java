/*
 * Wraps an Objective-C invocation object so Java code can read its method signature, copy out an
 * argument by index and set its return value. Each method looks up its selector on every call and
 * sends one message through ObjcMessenger.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

import de.lanteno.apple.frameworks.foundation.Foundation.Selector;

public class NSInvocation extends NSObject {

    public NSInvocation() {
        super();
    }

    public NSInvocation(Pointer p) {
        super(p);
    }

    public NSMethodSignature methodSignature() {
        final Selector selector = selector("methodSignature");
        return ObjcMessenger.msgSend(NSMethodSignature.class, this, selector);
    }

    public void setReturnValue(long modalCode) {
        final Selector selector = selector("setReturnValue:");
        ObjcMessenger.msgSend(void.class, this, selector, modalCode);
    }

    /**
     * The argument at idx is copied into the memory behind argPtr. Index 0 is the receiver and 1
     * the selector, so the method's own arguments start at 2.
     */
    public void getArgument_atIndex(ByReference argPtr, int idx) {
        final Selector selector = selector("getArgument:atIndex:");
        ObjcMessenger.msgSend(void.class, this, selector, argPtr, idx);
    }

}
