/*
 * Wraps Foundation dates, created natively from seconds since the Unix epoch.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSDate extends NSObject {
    private NSDate(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    /**
     * Seconds are a double, so fractions pass through, such as 1.5 for one and a half seconds.
     */
    public static native NSDate dateWithTimeIntervalSince1970(@NativeAlias(name = "NSTimeInterval") double secs);
}
