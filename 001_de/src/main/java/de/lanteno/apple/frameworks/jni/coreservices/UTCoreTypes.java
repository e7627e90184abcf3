/*
 * Exposes six CoreServices type identifiers as static CFStringRef constants that any class in the
 * program can read.
 */
package de.lanteno.apple.frameworks.jni.coreservices;

import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.jni.Include;

/**
 * The image and file URL type identifiers that CoreServices exports (macOS), fetched once by symbol name.
 */
@Include(value = "CoreServices/CoreServices.h")
public class UTCoreTypes {

	/**
	 * Every field here is filled while the class initializes, so all six lookups run the first
	 * time any one of these constants is read.
	 */
	public static final CFStringRef kUTTypeJPEG = CFStringRef.globalCFStringRef("kUTTypeJPEG");
	public static final CFStringRef kUTTypePNG = CFStringRef.globalCFStringRef("kUTTypePNG");
	public static final CFStringRef kUTTypeGIF = CFStringRef.globalCFStringRef("kUTTypeGIF");
	public static final CFStringRef kUTTypeTIFF = CFStringRef.globalCFStringRef("kUTTypeTIFF");
	public static final CFStringRef kUTTypeBMP = CFStringRef.globalCFStringRef("kUTTypeBMP");
	public static final CFStringRef kUTTypeFileURL = CFStringRef.globalCFStringRef("kUTTypeFileURL");

	/**
	 * Only constants live here, so the constructor is private.
	 */
	private UTCoreTypes() {
	}
}
