/*
 * Wraps the Foundation file manager for moving items to the trash. The public native method takes
 * out-pointers; the private helper allocates them, calls it, turns a false result into
 * NSErrorException and frees the memory, and the two public wrappers pick whether the resulting
 * URL is wanted.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.objc.NSObject;

import jakarta.annotation.Nonnull;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSFileManager extends NSObject {
    private NSFileManager(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static native NSFileManager defaultManager();

    public native boolean trashItemAtURL_resultingItemURL_error(@Nonnull NSURL url,
                                                                @NativeAlias(name = "NSURL* __autoreleasing*") Pointer<NSURL> outResultingURL,
                                                                @NativeAlias(name = "NSError* __autoreleasing*") Pointer<NSError> error
    );

    private NSURL trashItemAtURL_resultingItemURL_error(NSURL url, boolean needOutResultingURL) {
        // Zero-filled slot one pointer wide, where the native call can store an NSError.
        Pointer<NSError> nsError = STDLib.calloc(1, Library.pointerSize).asPointer(NSError.class);
        Pointer<NSURL> outResultingURL = needOutResultingURL
                ? STDLib.calloc(1, Library.pointerSize).asPointer(NSURL.class)
                : null;

        try {
            // On false the error slot is read and thrown; on true the result slot is read only
            // when it was allocated.
            if(!trashItemAtURL_resultingItemURL_error(url, outResultingURL, nsError)) {
                throw new NSErrorException(nsError.get());
            }
            else {
                return needOutResultingURL ? outResultingURL.get() : null;
            }
        } finally {
            // Both slots are released in finally, so neither a return nor a throw skips them.
            STDLib.release(nsError);
            STDLib.release(outResultingURL);
        }
    }

    public void trashItemAtURL_error(NSURL url) {
        trashItemAtURL_resultingItemURL_error(url, false);
    }

    public NSURL trashItemAtURL_resultingItemURL_error(NSURL url) {
        return trashItemAtURL_resultingItemURL_error(url, true);
    }
}
