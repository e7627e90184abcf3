package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTErrors.h")
public class VTErrors extends Library {

	static {
		Library.register(VTErrors.class);
	}

	@Constant
	private native static int kVTPropertyNotSupportedErr();

	/**
	 * Read once from the native constant at class initialization; status codes are compared
	 * against it.
	 */
	public final static int propertyNotSupportedErr = kVTPropertyNotSupportedErr();
}
