/*
 * Exposes a native helper that runs a Runnable on the main thread, synchronously or not.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeLibrary2;

@NativeLibrary2(name = "AppleFrameworks")
public class JavaNativeFoundation extends Library {

    static {
        // Runs initIDs once, at class initialization, before performOnMainThread can be reached.
        initIDs();
    }

    @NativeExport
    public static native void performOnMainThread(boolean synchronous, Runnable runnable);

    @NativeExport
    static native void initIDs();
}
