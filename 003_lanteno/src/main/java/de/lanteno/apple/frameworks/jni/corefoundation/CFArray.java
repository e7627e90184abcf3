package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.PlatformTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Core Foundation arrays (macOS). The native side lives in the AppleFrameworks library.
 */
@PlatformTarget(name = "CoreFoundation/CFArray.h")
public class CFArray {

    @PlatformTarget(name = "CoreFoundation/CFArray.h")
    public static class CFArrayRef extends CFTypeRef<CFArrayRef> {

        private CFArrayRef(long peer) {
            super(peer, CFArrayRef.class);
        }
    }

    private CFArray() {
    }

    /**
     * CFArrayCreate with the CFType callbacks: the array retains its values, so the caller still
     * releases the ones it holds, and releases the array.
     */
    public static CFArrayRef create(Collection<? extends CFTypeRef<?>> values) {
        return CFArrayCreate(values.toArray(new CFTypeRef<?>[0]));
    }

    private static native CFArrayRef CFArrayCreate(CFTypeRef<?>[] values);

    public static native long CFArrayGetCount(CFArrayRef array);

    /** The value at index, typed by its CFTypeID; not retained. */
    public static native CFTypeRef<?> getValueAtIndex(CFArrayRef array, long index);

    /** The array's values in order; they are not retained. */
    public static List<CFTypeRef<?>> toList(CFArrayRef array) {
        long count = CFArrayGetCount(array);
        List<CFTypeRef<?>> list = new ArrayList<>((int) count);
        for (long i = 0; i < count; i++) {
            list.add(getValueAtIndex(array, i));
        }
        return list;
    }
}
