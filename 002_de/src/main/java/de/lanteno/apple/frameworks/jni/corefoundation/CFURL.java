package de.lanteno.apple.frameworks.jni.corefoundation;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFAllocatorRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

@NativeLibrary2("libAppleFrameworks")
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
	}


    /**
     * Uses the path's bytes in the platform default charset and passes their count as the length,
     * so no terminating zero byte is needed. The native buffer is freed in finally, even when
     * creation throws.
     */
    public static CFURLRef fromPath(String path, boolean isDirectory) {
        byte[] b = path.getBytes();
        Pointer<Byte> bytes = STDLib.allocateZeroed(b.length, 1).asPointer(Byte.class);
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
}
