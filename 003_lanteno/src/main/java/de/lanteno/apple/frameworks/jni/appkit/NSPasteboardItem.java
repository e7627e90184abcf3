/*
 * Wraps an AppKit pasteboard item. It is either created with a Java data provider and an array of
 * types, or filled directly with a string or data for each type.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.apple.frameworks.jni.foundation.NSData;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSPasteboardItem extends NSObject
{
    private NSPasteboardItem(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    @NativeExport
    public native static NSPasteboardItem allocAndInitWithDataProvider_forTypes(NSPasteboardItemDataProvider dataProvider, NSArray types);

    public native boolean setString_forType(NSString string, NSString type);

    public native boolean setData_forType(NSData data, NSString type);
}
