package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

/**
 * The self-bounded T lets pixel buffers, which are image buffers, pass their own class.
 */
@Include(value = "CoreVideo/CVImageBuffer.h")
public class CVImageBuffer$CVImageBufferRef<T extends CVImageBuffer$CVImageBufferRef<T>> extends CFBase.CFTypeRef<T> {

	protected CVImageBuffer$CVImageBufferRef(long peerRef, Class<T> tClass) {
		super(peerRef, tClass);
	}
}
