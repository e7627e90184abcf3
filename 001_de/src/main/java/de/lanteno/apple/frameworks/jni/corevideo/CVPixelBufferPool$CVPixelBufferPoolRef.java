/*
 * Java peer of a CoreVideo pixel buffer pool reference, held as a plain Core Foundation type
 * reference.
 */
package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

@Include(value = "CoreVideo/CVPixelBufferPool.h")
public class CVPixelBufferPool$CVPixelBufferPoolRef extends CFBase.CFTypeRef<CVPixelBufferPool$CVPixelBufferPoolRef> {

	private CVPixelBufferPool$CVPixelBufferPoolRef(long peerRef) {
		// Passing its own class types the base reference as this pool.
		super(peerRef, CVPixelBufferPool$CVPixelBufferPoolRef.class);
	}
}
