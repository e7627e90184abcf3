package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.jni.Include;

@Include(value = "CoreVideo/CVPixelBuffer.h")
public class CVPixelBuffer$CVPixelBufferRef extends CVImageBuffer$CVImageBufferRef<CVPixelBuffer$CVPixelBufferRef> {

	private CVPixelBuffer$CVPixelBufferRef(long peerRef) {
		super(peerRef, CVPixelBuffer$CVPixelBufferRef.class);
	}
}
