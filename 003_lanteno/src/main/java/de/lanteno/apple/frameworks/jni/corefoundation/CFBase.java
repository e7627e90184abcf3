package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.TypedPointer;

import java.util.Collection;
import java.util.Map;

/**
 * Core Foundation base types and reference counting (macOS). The native side lives in the
 * AppleFrameworks library.
 */
@PlatformTarget(name = "CoreFoundation/CFBase.h")
public class CFBase {

    /**
     * A Core Foundation object reference; T is the concrete reference type.
     */
    @PlatformTarget(name = "CoreFoundation/CFBase.h")
    public static class CFTypeRef<T extends CFTypeRef<T>> extends TypedPointer<T> {

        protected CFTypeRef(long peer, Class<T> type) {
            super(peer, type);
        }
    }

    @PlatformTarget(name = "CoreFoundation/CFBase.h")
    public static class CFAllocatorRef extends CFTypeRef<CFAllocatorRef> {

        private CFAllocatorRef(long peer) {
            super(peer, CFAllocatorRef.class);
        }
    }

    /** NULL stands for the default allocator in Core Foundation calls. */
    public static final CFAllocatorRef kCFAllocatorDefault = null;

    protected CFBase() {
    }

    public static native <T extends CFTypeRef<T>> T CFRetain(T cf);

    public static native void CFRelease(CFTypeRef<?> cf);

    /** Retains the reference and returns it; null stays null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends CFTypeRef<?>> T retain(T cf) {
        return cf == null ? null : (T) CFRetain((CFTypeRef) cf);
    }

    /** Releases the reference; null is ignored, since CFRelease(NULL) crashes. */
    public static void release(CFTypeRef<?> cf) {
        if (cf != null) {
            CFRelease(cf);
        }
    }

    /** Releases every key and value of the map (a map of CF references collected for a dictionary). */
    public static void releaseAll(Map<? extends CFTypeRef<?>, ? extends CFTypeRef<?>> entries) {
        entries.forEach((key, value) -> {
            release(key);
            release(value);
        });
    }

    /** Releases every element of the collection. */
    public static void releaseAll(Collection<? extends CFTypeRef<?>> elements) {
        elements.forEach(CFBase::release);
    }
}
