/*
 * Wraps a Foundation number and exposes only a native equality check against another number.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSNumber extends NSObject {
    private NSNumber(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public native boolean isEqualToNumber(NSNumber other);
}
