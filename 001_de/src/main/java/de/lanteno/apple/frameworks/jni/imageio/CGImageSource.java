/*
 * Java bindings for ImageIO's CGImageSource functions: create a source from a URL, read its
 * properties and type, and decode a full image or a thumbnail at an index. The static block
 * registers the class with Library before the four key fields are set, because Java runs static
 * initializers in the order written and those fields call native getters. The key fields name
 * options for the dictionaries passed to the index-based calls, such as the maximum thumbnail
 * size.
 */
package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.coregraphics.CGImage;
import de.lanteno.jni.Header;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;

@NativeLibrary(
	value = "AppleFrameworks"
)
@Header(
	value = "ImageIO/CGImageSource.h"
)
public class CGImageSource extends Library {

	static {
		// Comes first so that registration has happened by the time the key fields below call
		// their native getters.
		register(
			CGImageSource.class
		);
	}

	public static final native CGImageSourceRef CGImageSourceCreateWithURL(
		CFURL.CFURLRef url,
		CFDictionary.CFDictionaryRef options
	);

	public static final native CFDictionary.CFDictionaryRef CGImageSourceCopyProperties(
		CGImageSourceRef sourceRef,
		CFDictionary.CFDictionaryRef options
	);

	/**
	 * The size_t index travels in a Java long; images in a source are numbered from 0.
	 */
	public static final native CFDictionary.CFDictionaryRef CGImageSourceCopyPropertiesAtIndex(
		CGImageSourceRef sourceRef,
		@NativeType(
			value = "size_t"
		)
		long index,
		CFDictionary.CFDictionaryRef options
	);

	public static final native CFString.CFStringRef CGImageSourceGetType(
		CGImageSourceRef sourceRef
	);

	public static native CGImage.CGImageRef CGImageSourceCreateThumbnailAtIndex(
		CGImageSourceRef source,
		@NativeType(
			value = "size_t"
		)
		long index,
		CFDictionary.CFDictionaryRef options
	);

	public static native CGImage.CGImageRef CGImageSourceCreateImageAtIndex(
		CGImageSourceRef source,
		@NativeType(
			value = "size_t"
		)
		long index,
		CFDictionary.CFDictionaryRef options
	);

	/**
	 * These getters are private; each is read once, during class initialization, into the matching
	 * public field below.
	 */
	@NativeConstant
	private static native CFString.CFStringRef kCGImageSourceCreateThumbnailFromImageIfAbsent(
	);

	@NativeConstant
	private static native CFString.CFStringRef kCGImageSourceCreateThumbnailFromImageAlways(
	);

	@NativeConstant
	private static native CFString.CFStringRef kCGImageSourceThumbnailMaxPixelSize(
	);

	@NativeConstant
	private static native CFString.CFStringRef kCGImageSourceCreateThumbnailWithTransform(
	);

	public static final CFString.CFStringRef createThumbnailIfAbsentKey = CGImageSource.kCGImageSourceCreateThumbnailFromImageIfAbsent(
	);

	public static final CFString.CFStringRef createThumbnailAlwaysKey = CGImageSource.kCGImageSourceCreateThumbnailFromImageAlways(
	);

	public static final CFString.CFStringRef thumbnailMaxPixelSizeKey = CGImageSource.kCGImageSourceThumbnailMaxPixelSize(
	);

	public static final CFString.CFStringRef createThumbnailWithTransformKey = CGImageSource.kCGImageSourceCreateThumbnailWithTransform(
	);

    /**
     * Typed handle for a CGImageSource. The private constructor keeps Java code outside this class
     * from wrapping an arbitrary address, and passing its own class fixes the self type of
     * CFTypeRef.
     */
    @Header(
    	value = "ImageIO/CGImageSource.h"
    )
    public static class CGImageSourceRef extends CFBase.CFTypeRef<CGImageSourceRef> {
    	private CGImageSourceRef(
    		long peer
    	) {
    		super(
    			peer,
    			CGImageSourceRef.class
    		);
    	}
    }
}
