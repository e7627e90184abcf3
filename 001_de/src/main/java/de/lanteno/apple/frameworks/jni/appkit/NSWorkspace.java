/*
 * Wraps the shared AppKit workspace, fetched natively, and asks it for the icon image of a given
 * file or of a file type.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

@NativeHeader("AppKit/AppKit.h")
public class NSWorkspace extends NSObject {

    private NSWorkspace(long id, boolean retain) {
        super(id, retain);
    }

    public static native NSWorkspace sharedWorkspace();

    public native NSImage iconForFile(NSString fileURL);

    public native NSImage iconForFileType(NSString type);

}
