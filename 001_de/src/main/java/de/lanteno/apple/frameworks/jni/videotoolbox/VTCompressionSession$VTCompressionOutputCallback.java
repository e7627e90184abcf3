package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer$CMSampleBufferRef;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Callback;
import de.lanteno.jni.NativeType;

@Callback
public interface VTCompressionSession$VTCompressionOutputCallback {

	/**
	 * sampleBuffer may be null when status is non-zero or the frame was dropped, so check both
	 * before reading it.
	 */
	void callback(@NativeType(value="void*") Pointer<?> outputCallbackRefCon, int status, @NativeType(value="VTEncodeInfoFlags") int infoFlags, CMSampleBuffer$CMSampleBufferRef sampleBuffer);
}
