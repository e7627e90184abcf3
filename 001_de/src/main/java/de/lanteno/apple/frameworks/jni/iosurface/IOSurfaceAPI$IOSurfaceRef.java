package de.lanteno.apple.frameworks.jni.iosurface;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Header;

@Header(
	value = "IOSurface/IOSurfaceAPI.h"
)
public class IOSurfaceAPI$IOSurfaceRef extends CFBase.CFTypeRef<IOSurfaceAPI$IOSurfaceRef> {
	/**
	 * Private constructor; the concrete class literal is passed up to the shared base type.
	 */
	private IOSurfaceAPI$IOSurfaceRef(
		long peer
	) {
		super(
			peer,
			IOSurfaceAPI$IOSurfaceRef.class
		);
	}
}
