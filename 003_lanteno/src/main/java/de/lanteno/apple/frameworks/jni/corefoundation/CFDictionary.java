package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.PlatformTarget;

import java.util.Map;

/**
 * Core Foundation dictionaries (macOS). The native side lives in the AppleFrameworks library.
 */
@PlatformTarget(name = "CoreFoundation/CFDictionary.h")
public class CFDictionary {

    @PlatformTarget(name = "CoreFoundation/CFDictionary.h")
    public static class CFDictionaryRef extends CFTypeRef<CFDictionaryRef> {

        private CFDictionaryRef(long peer) {
            super(peer, CFDictionaryRef.class);
        }
    }

    private CFDictionary() {
    }

    /**
     * CFDictionaryCreate with the CFType key and value callbacks: the dictionary retains its keys
     * and values, so the caller still releases the ones it holds, and releases the dictionary.
     */
    public static CFDictionaryRef create(Map<? extends CFTypeRef<?>, ? extends CFTypeRef<?>> entries) {
        CFTypeRef<?>[] keys = new CFTypeRef<?>[entries.size()];
        CFTypeRef<?>[] values = new CFTypeRef<?>[entries.size()];
        int i = 0;
        for (Map.Entry<? extends CFTypeRef<?>, ? extends CFTypeRef<?>> entry : entries.entrySet()) {
            keys[i] = entry.getKey();
            values[i++] = entry.getValue();
        }
        return CFDictionaryCreate(keys, values);
    }

    private static native CFDictionaryRef CFDictionaryCreate(CFTypeRef<?>[] keys, CFTypeRef<?>[] values);

    /** The value stored under key, typed by its CFTypeID; null when the key is absent. Not retained. */
    public static native CFTypeRef<?> getValue(CFDictionaryRef dictionary, CFTypeRef<?> key);

    public static native boolean CFDictionaryContainsKey(CFDictionaryRef dictionary, CFTypeRef<?> key);
}
