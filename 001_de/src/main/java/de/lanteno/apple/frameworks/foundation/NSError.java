package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * An NSError. A Ref is handed to methods that report an error through an NSError** argument.
 */
public class NSError extends NSObject {

    public NSError() {
        super();
    }

    public NSError(Pointer p) {
        super(p);
    }

    public static Ref byReference() {
        return new Ref();
    }

    public long code() {
        return ObjcMessenger.msgSend(long.class, this, selector("code"));
    }

    public NSString localizedDescription() {
        return ObjcMessenger.msgSend(NSString.class, this, selector("localizedDescription"));
    }

    public NSString localizedFailureReason() {
        return ObjcMessenger.msgSend(NSString.class, this, selector("localizedFailureReason"));
    }

    /**
     * Holds the error a call left, or null when the call left none.
     */
    public static class Ref extends PointerByReference {

        public NSError nsError() {
            Pointer value = getValue();
            return value == null ? null : new NSError(value);
        }
    }
}
