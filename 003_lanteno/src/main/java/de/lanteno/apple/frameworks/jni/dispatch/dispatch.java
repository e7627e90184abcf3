/*
 * Binds Java to the native dispatch API: a static initializer loads the native library, then
 * native functions supply the queue priority constants that fill the public fields, and callers
 * obtain global queues or create new ones as NSObject wrappers. The two nested TypedPointer types
 * give typed handles for queue and queue-attribute values.
 */
package de.lanteno.apple.frameworks.jni.dispatch;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.objc.NSObject;

import jakarta.annotation.Nullable;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "dispatch/dispatch.h")
public class dispatch extends Library {

    static {
        // Runs before the priority field initializers below, because Java executes static
        // initializers in textual order; moving it after them would call the native priority
        // functions before the library is loaded.
        loadLibraries(dispatch.class);
    }

    private static native NSObject dispatch_get_global_queue(long identifier,
                                                             long flags);

    public static NSObject globalQueue(long identifier) {
        // Fixes the flags argument at 0, so callers choose only the priority identifier, such as
        // priorityHigh.
        return dispatch_get_global_queue(identifier, 0);
    }


    public static native NSObject dispatch_queue_create(
            @Nullable String               label,
            @Nullable @NativeAlias(name = "dispatch_queue_attr_t")NSObject      attr/* dispatch_queue_attr_t */
    );

    @PlatformTarget(name = "dispatch/dispatch.h")
    public static class dispatch_queue_t extends TypedPointer<dispatch_queue_t> {
        private dispatch_queue_t(long handle) {
            super(handle, dispatch_queue_t.class);
        }
    }


    @PlatformTarget(name = "dispatch/dispatch.h")
    public static class dispatch_queue_attr_t extends TypedPointer<dispatch_queue_attr_t> {
        private dispatch_queue_attr_t(long handle) {
            super(handle, dispatch_queue_attr_t.class);
        }
    }


    @NativeFunction
    private static native long DISPATCH_QUEUE_PRIORITY_HIGH();

    @NativeFunction
    private static native long DISPATCH_QUEUE_PRIORITY_DEFAULT();

    @NativeFunction
    private static native long DISPATCH_QUEUE_PRIORITY_LOW();

    @NativeFunction
    private static native long DISPATCH_QUEUE_PRIORITY_BACKGROUND();


    public static final long priorityHigh = DISPATCH_QUEUE_PRIORITY_HIGH();
    public static final long priorityDefault = DISPATCH_QUEUE_PRIORITY_DEFAULT();
    public static final long priorityLow = DISPATCH_QUEUE_PRIORITY_LOW();
    public static final long priorityBackground = DISPATCH_QUEUE_PRIORITY_BACKGROUND();
}
