/*
 * Wraps the shared AppKit workspace, which returns icons for a file path or a file type as NSImage
 * objects.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSWorkspace extends NSObject
{
    public static native NSWorkspace sharedWorkspace();

    private NSWorkspace(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    public native NSImage iconForFile(NSString fullPath);
    public native NSImage iconForFileType(NSString fileType);
}
