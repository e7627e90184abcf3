/*
 * Wraps a Foundation array: instances come from native factories, and both arrayWithObjects
 * overloads turn Java input into an array plus its count for the native arrayWithObjects_count.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

import jakarta.annotation.Nonnull;

import java.util.List;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSArray extends NSObject {
    private NSArray(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    public static native NSArray array();

    public static NSArray arrayWithObjects(@Nonnull List<NSObject> objects) {
        // toArray with a zero-length array yields an array sized to the list, so a list of three
        // objects gives an array of length 3 and a count of 3.
        return arrayWithObjects_count(objects.toArray(new NSObject[0]), objects.size());
    }

    public static NSArray arrayWithObjects(@Nonnull NSObject... objects) {
        return arrayWithObjects_count(objects, objects.length);
    }

    private static native NSArray arrayWithObjects_count(@Nonnull NSObject[] objects,
                                                         @NativeAlias(name = "NSUInteger") int count
    );

    public native long count();

    public native NSObject objectAtIndex(@NativeAlias(name = "NSUInteger") int idx);

    public native NSString description();
}
