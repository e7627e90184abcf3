/*
 * Wraps an AppKit pasteboard. The URL pasteboard type is read once from native code during class
 * initialization, and native methods write either a string for a given type or an array of
 * objects.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSArray;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeSymbol;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSPasteboard extends NSObject {

    public static final NSString NSURLPboardType = NSURLPboardType();

    @NativeSymbol("NSURLPboardType")
    private static native NSString NSURLPboardType();

    private NSPasteboard(long id, boolean retain) {
        super(id, retain);
    }

    /**
     * Both writers return the boolean that AppKit reports for the write.
     */
    public native boolean setString_forType(NSString s, NSString dataType);

    public native boolean writeObjects(NSArray objects);

}
