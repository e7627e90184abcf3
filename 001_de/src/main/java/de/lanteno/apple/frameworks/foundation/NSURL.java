/*
 * Wraps Objective-C URL objects: builds them from a file path or a URL string, reads the path back
 * and reads one boolean resource value. getResourceValue_forKey passes two out-parameter holders,
 * one for the value and one for an NSError. It checks the error first and only then looks at the
 * return flag and the value.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.foundation.Foundation.Selector;

import java.io.IOException;

import lombok.SneakyThrows;

public class NSURL extends NSObject {

    public NSURL() {
        super();
    }

    public NSURL(Pointer p) {
        super(p);
    }

    public static final NSURL fileURLWithPath(String path) {
        final Pointer pointer = INSTANCE.objc_getClass("NSURL");
        final Selector selector = selector("fileURLWithPath:");
        final NSString va = NSString.create(path);
        return ObjcMessenger.msgSend(NSURL.class, pointer, selector, va);
    }

    public static final NSURL urlWithString(String urlString) {
        final Pointer pointer = INSTANCE.objc_getClass("NSURL");
        final Selector selector = selector("URLWithString:");
        final NSString va = NSString.create(urlString);
        return ObjcMessenger.msgSend(NSURL.class, pointer, selector, va);
    }

    @SneakyThrows
    public boolean getResourceValue_forKey(NSString key) {
        final PointerByReference theNumber = new PointerByReference();
        final Selector selector = selector("getResourceValue:forKey:error:");
        final NSError.Ref error = NSError.byReference();
        final boolean result = ObjcMessenger.msgSend(boolean.class, this, selector,
                        theNumber, key, error).booleanValue();
        final NSError nsError = error.nsError();
        // A set error wins even when the call returned true. Its code, failure reason and
        // description go into the IOException message, and a missing reason or description appears
        // as the text null.
        if (nsError != null) {
            final long code = nsError.code();
            final NSString reason = nsError.localizedFailureReason();
            final NSString description = nsError.localizedDescription();
            throw new IOException("NSError code: " + code
                            + ", reason: " + NSString.valueOf(reason) + ", description: "
                            + NSString.valueOf(description));
        }
        // With no error, a false result or an empty out value both read as false. Otherwise the
        // value is wrapped as an NSNumber and its boolValue is returned, so only keys with number
        // values fit here.
        if (!result || theNumber.getValue() == null) {
            return false;
        }
        final NSNumber nsNumber = new NSNumber(theNumber.getValue());
        return nsNumber.boolValue();
    }

    public NSString path() {
        final Selector selector = selector("path");
        return ObjcMessenger.msgSend(NSString.class, this, selector);
    }

}
