package de.lanteno.apple.frameworks.jni.coregraphics;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFData;
import de.lanteno.jni.Include;

/**
 * Core Graphics data providers (macOS). The native side lives in the AppleFrameworks library.
 */
@Include(value = "CoreGraphics/CGDataProvider.h")
public class CGDataProvider {

	@Include(value = "CoreGraphics/CGDataProvider.h")
	public static class CGDataProviderRef extends CFBase.CFTypeRef<CGDataProviderRef> {

		private CGDataProviderRef(long peerRef) {
			super(peerRef, CGDataProviderRef.class);
		}
	}

	private CGDataProvider() {
	}

	/** Under the Copy rule, the caller owns the returned data. */
	public static native CFData.CFDataRef CGDataProviderCopyData(CGDataProviderRef provider);
}
