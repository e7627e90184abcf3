package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFAllocatorRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

@NativeLibrary2(name = "AppleFrameworks")
@Imports("CoreFoundation/CFURL.h")
public class CFURL extends NativeLoader {

	static {
		// Loads the native library before any native method of this class is called.
		NativeLoader.load(CFURL.class);
	}

	@Imports("CoreFoundation/CFURL.h")
	public static class CFURLRef extends CFTypeRef<CFURLRef> {
		private CFURLRef(long peer) {
			super(peer, CFURLRef.class);
		}

		/** The same URL object as an NSURL (CFURL and NSURL are toll-free bridged). */
		public native NSURL toNSURL();
	}


    /**
     * Uses the path's bytes in the platform default charset and passes their count as the length,
     * so no terminating zero byte is needed. The native buffer is freed in finally, even when
     * creation throws.
     */
    public static CFURLRef fromPath(String path, boolean isDirectory) {
        byte[] b = path.getBytes();
        Pointer<Byte> bytes = STDLib.calloc(b.length, 1).asPointer(Byte.class);
        bytes.asByteBuffer(b.length).put(b);
        try {
            return CFURLCreateFromFileSystemRepresentation(null, bytes, b.length, isDirectory);
        } finally {
            STDLib.free(bytes);
        }
    }

    private static native CFURLRef CFURLCreateFromFileSystemRepresentation(
            CFAllocatorRef allocator,
            @Labeled("const UInt8*") Pointer<Byte> buffer,
            @Labeled("CFIndex") long bufLen,
            @Labeled("Boolean") boolean isDirectory);

    // Resource property keys (CFURL.h), read from the framework's exported CFStringRef constants.
    public static final CFStringRef kCFURLIsHiddenKey = CFStringRef.globalCFStringRef("kCFURLIsHiddenKey");
    public static final CFStringRef kCFURLVolumeIsLocalKey = CFStringRef.globalCFStringRef("kCFURLVolumeIsLocalKey");

    /**
     * The CFBoolean resource value of url for key, as CFURLCopyResourcePropertyForKey reads it;
     * throws when the value cannot be read.
     */
    public static native boolean getBooleanResourceValue(CFURLRef url, CFStringRef key);

    /** The URL a network volume is mounted again from (kCFURLVolumeURLForRemountingKey). */
    public static final CFStringRef REMOTE_MOUNT_URL_KEY = CFStringRef.globalCFStringRef("kCFURLVolumeURLForRemountingKey");

    /**
     * The resource value of url for key as CFURLCopyResourcePropertyForKey copies it, wrapped as
     * type; null when the file has none. The caller releases it.
     */
    public static native <T extends CFTypeRef<T>> T copyResourcePropertyForKey(CFURLRef url, CFStringRef key, Class<T> type);

    /** The URL's scheme (CFURLCopyScheme) as a Java string, or null. */
    public static native String getScheme(CFURLRef url);

    /** The URL's host name (CFURLCopyHostName) as a Java string, or null. */
    public static native String getHost(CFURLRef url);

    /** The URL's path (CFURLCopyPath) as a Java string, or null. */
    public static native String getPath(CFURLRef url);

    /** Drops the cached value of key, so that the next read asks the file system again. */
    public static native void CFURLClearResourcePropertyCacheForKey(CFURLRef url, CFStringRef key);
}
