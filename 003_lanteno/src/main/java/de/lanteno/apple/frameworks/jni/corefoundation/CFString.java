package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.PlatformTarget;

/**
 * Core Foundation strings (macOS). The native side lives in the AppleFrameworks library.
 */
@PlatformTarget(name = "CoreFoundation/CFString.h")
public class CFString {

    @PlatformTarget(name = "CoreFoundation/CFString.h")
    public static class CFStringRef extends CFTypeRef<CFStringRef> {

        private CFStringRef(long peer) {
            super(peer, CFStringRef.class);
        }

        /** The CFStringRef constant that a framework exports under the given symbol name. */
        public static native CFStringRef globalCFStringRef(String symbolName);
    }

    private CFString() {
    }

    /** A new CFString with the characters of the Java string; the caller releases it. */
    public static native CFStringRef create(String string);

    /** The characters of the CFString as a Java string; null for null. */
    public static native String toJavaString(CFStringRef string);
}
