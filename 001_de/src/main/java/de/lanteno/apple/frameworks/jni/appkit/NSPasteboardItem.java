/*
 * Wraps an AppKit pasteboard item. It is created natively around a data provider that supplies
 * contents for the listed types on demand, or filled directly with a string or data for a type;
 * each setter returns AppKit's success flag.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.apple.frameworks.jni.foundation.NSData;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSPasteboardItem extends NSObject {

    private NSPasteboardItem(long id, boolean retain) {
        super(id, retain);
    }

    @NativeExport
    public static native NSPasteboardItem allocAndInitWithDataProvider_forTypes(NSPasteboardItemDataProvider dataProvider, NSArray types);

    public native boolean setString_forType(NSString s, NSString dataType);

    public native boolean setData_forType(NSData data, NSString dataType);

}
