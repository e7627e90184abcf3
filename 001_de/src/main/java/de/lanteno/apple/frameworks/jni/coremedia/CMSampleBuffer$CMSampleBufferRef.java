package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

@Include(value = "CoreMedia/CMSampleBuffer.h")
public class CMSampleBuffer$CMSampleBufferRef extends CFBase.CFTypeRef<CMSampleBuffer$CMSampleBufferRef> {

	private CMSampleBuffer$CMSampleBufferRef(long peerRef) {
		super(peerRef, CMSampleBuffer$CMSampleBufferRef.class);
	}
}
