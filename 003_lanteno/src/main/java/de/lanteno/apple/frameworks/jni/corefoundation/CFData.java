package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;

/**
 * Core Foundation data objects (macOS). The native side lives in the AppleFrameworks library.
 */
@PlatformTarget(name = "CoreFoundation/CFData.h")
public class CFData {

    @PlatformTarget(name = "CoreFoundation/CFData.h")
    public static class CFDataRef extends CFTypeRef<CFDataRef> {

        private CFDataRef(long peer) {
            super(peer, CFDataRef.class);
        }
    }

    private CFData() {
    }

    /** The number of bytes in the data object. */
    public static native long CFDataGetLength(CFDataRef data);

    /** The data object's bytes; valid while the data object lives. */
    public static native Pointer<Byte> CFDataGetBytePtr(CFDataRef data);
}
