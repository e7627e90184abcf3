/*
 * Wraps a Foundation dictionary and exposes only a native equality check against another
 * dictionary.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSDictionary extends NSObject {
    private NSDictionary(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public native boolean isEqualToDictionary(NSDictionary otherDictionary);
}
