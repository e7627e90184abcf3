/*
 * Passes a Runnable to the native autoreleasepool call; initializing the class first runs the
 * native initIDs once, before any call can reach it.
 */
package de.lanteno.jni.objc;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeExport;

public class Autorelease extends Library {
    @NativeExport
    static native void initIDs();
    static {
        initIDs();
    }

    @NativeExport
    public static native void autoreleasepool(Runnable autoreleasePoolAction);
}
