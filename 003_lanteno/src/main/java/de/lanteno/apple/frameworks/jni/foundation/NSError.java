/*
 * Wraps a Foundation error, exposing its numeric code and two localized text fields as NSString
 * values for callers such as NSErrorException.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSError extends NSObject {

    private NSError(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public native long code();

    public native NSString localizedDescription();

    public native NSString localizedFailureReason();
}
