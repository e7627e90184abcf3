/*
 * Wraps an AppKit pasteboard that strings or objects are written to. The URL pasteboard type is
 * fetched natively once, at class initialization.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSPasteboard extends NSObject {

    @NativeFunction(name="NSURLPboardType")
    private static native NSString NSURLPboardType();

    /**
     * If the native getter fails here, initialization of the whole class fails.
     */
    public static final NSString NSURLPboardType = NSURLPboardType();

    private NSPasteboard(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    public native boolean setString_forType(NSString theString, NSString theDataType);

    public native boolean writeObjects(NSArray objects);
}
