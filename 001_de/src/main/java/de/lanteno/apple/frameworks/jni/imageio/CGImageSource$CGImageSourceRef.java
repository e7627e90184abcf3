package de.lanteno.apple.frameworks.jni.imageio;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Header;

@Header(
	value = "ImageIO/CGImageSource.h"
)
public class CGImageSource$CGImageSourceRef extends CFBase.CFTypeRef<CGImageSource$CGImageSourceRef> {
	/**
	 * Private, so only native code or reflection can wrap a peer; the concrete class literal is
	 * handed up to the base type.
	 */
	private CGImageSource$CGImageSourceRef(
		long peer
	) {
		super(
			peer,
			CGImageSource$CGImageSourceRef.class
		);
	}
}
