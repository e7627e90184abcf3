package de.lanteno.apple.frameworks.jni.coreservices;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.jni.Include;

/**
 * Uniform type identifiers of CoreServices (macOS). The native side lives in the AppleFrameworks library.
 */
@Include(value = "CoreServices/CoreServices.h")
public class UTType {

	private UTType() {
	}

	/** Also true when both identifiers name the same type. */
	public static native boolean UTTypeConformsTo(CFString.CFStringRef inUTI, CFString.CFStringRef inConformsToUTI);
}
