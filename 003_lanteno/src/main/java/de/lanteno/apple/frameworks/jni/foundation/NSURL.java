/*
 * Wraps a Foundation URL built natively from an NSString, with native equality and absolute-string
 * accessors; the constructor is protected, so subclasses can call it.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSURL extends NSObject {
    protected NSURL(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static native NSURL URLWithString(NSString URLString);

    public native boolean isEqual(NSURL other);

    public native NSString absoluteString();
}
