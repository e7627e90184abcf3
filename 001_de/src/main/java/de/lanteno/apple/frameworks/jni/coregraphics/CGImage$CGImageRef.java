package de.lanteno.apple.frameworks.jni.coregraphics;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

@Include(value = "CoreGraphics/CGImage.h")
public class CGImage$CGImageRef extends CFBase.CFTypeRef<CGImage$CGImageRef> {

	private CGImage$CGImageRef(long peerRef) {
		super(peerRef, CGImage$CGImageRef.class);
	}
}
