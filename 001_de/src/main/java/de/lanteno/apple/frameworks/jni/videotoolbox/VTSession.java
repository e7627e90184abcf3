/*
 * Binds VideoToolbox's property calls, which accept any VTSessionRef, so compression and
 * decompression session refs both work with them. Reads go through VTSessionCopyProperty into an
 * out pointer. Writes go through VTSessionSetProperty for one key or VTSessionSetProperties for a
 * whole dictionary.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Include;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTSession.h")
public class VTSession extends Library {

	static {
		Library.register(VTSession.class);
	}

	public static native int VTSessionCopySupportedPropertyDictionary(VTSessionRef sessionRef, Pointer<CFDictionary.CFDictionaryRef> supportedPropertyDictionaryOut);

	/**
	 * The value written to propertyValueOut follows the Copy rule, so the caller owns it; compare
	 * a failed status with VTErrors.propertyNotSupportedErr.
	 */
	public static native int VTSessionCopyProperty(VTSessionRef sessionref, CFString.CFStringRef propertyKey,
												   CFBase.CFAllocatorRef allocator, Pointer<? extends CFBase.CFTypeRef> propertyValueOut);

	public static native int VTSessionSetProperty(VTSessionRef session, CFString.CFStringRef propertyKey, CFBase.CFTypeRef propertyValue);

	public static native int VTSessionSetProperties(VTSessionRef sessionRef, CFDictionary.CFDictionaryRef propertyDictionary);

    @Include(value = "VideoToolbox/VTSession.h")
    public static class VTSessionRef<T extends VTSessionRef<T>> extends CFBase.CFTypeRef<T> {

    	protected VTSessionRef(long peerRef, Class<T> tClass) {
    		super(peerRef, tClass);
    	}
    }
}
