/*
 * Wraps Foundation data objects built from a byte pointer and a length, with native copying, an
 * equality check and a package-private native export, mem_resident_size, returning a long.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSData extends NSObject {

    private NSData(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static native NSData dataWithBytes_length(BytePointer bytes, long length);

    public native NSData copy();

    public native boolean isEqualToData(NSData other);

    @NativeExport
    static native long mem_resident_size();
}
