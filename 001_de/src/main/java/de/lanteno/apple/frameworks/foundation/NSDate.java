/*
 * Converts between Java milliseconds since 1970 and NSDate's seconds since 1970, dividing by 1000
 * on the way in and multiplying on the way out.
 */
package de.lanteno.apple.frameworks.foundation;

import static de.lanteno.apple.frameworks.foundation.Foundation.INSTANCE;
import static de.lanteno.apple.frameworks.foundation.Foundation.Selector.selector;

import com.sun.jna.Pointer;

/**
 * An NSDate; Java times are milliseconds since 1970, NSDate's are seconds.
 */
public class NSDate extends NSObject {

    /**
     * Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5 seconds.
     */
    public static NSDate create(long millis) {
        return ObjcMessenger.msgSend(NSDate.class, INSTANCE.objc_getClass("NSDate"), selector("dateWithTimeIntervalSince1970:"), millis / 1000.0);
    }

    public NSDate() {
        super();
    }

    public NSDate(Pointer p) {
        super(p);
    }

    /**
     * The cast truncates, so 1.5007 seconds gives 1500 ms and any part below a millisecond is
     * lost.
     */
    public long getTime() {
        double seconds = ObjcMessenger.msgSend(double.class, this, selector("timeIntervalSince1970"));
        return (long) (seconds * 1000);
    }
}
