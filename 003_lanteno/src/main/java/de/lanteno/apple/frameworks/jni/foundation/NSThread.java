/*
 * Wraps a Foundation thread, giving the current thread natively and asking whether it is the main
 * thread.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSThread extends NSObject {

    private NSThread(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static native NSThread currentThread();

    public native boolean isMainThread();
}
