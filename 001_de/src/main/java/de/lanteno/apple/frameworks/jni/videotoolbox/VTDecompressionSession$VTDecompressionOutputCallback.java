package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader$CMTime;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer$CVPixelBufferRef;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Callback;
import de.lanteno.jni.NativeType;

@Callback
public interface VTDecompressionSession$VTDecompressionOutputCallback {
	/**
	 * imageBuffer is null when status is non-zero or kVTDecodeInfo_FrameDropped is set in
	 * infoFlags; test that with VTDecodeInfoFlags.isSet.
	 */
	void callback(@NativeType(value = "void*") Pointer<Void> outputCallbackRefCon,
				  int status, @NativeType(value = "VTDecodeInfoFlags") int infoFlags, CVPixelBuffer$CVPixelBufferRef imageBuffer,
				  CMTimeHeader$CMTime presentationTimeStamp, CMTimeHeader$CMTime presentationDuration);
}
