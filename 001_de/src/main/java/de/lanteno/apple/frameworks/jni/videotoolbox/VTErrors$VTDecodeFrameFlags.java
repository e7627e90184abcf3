package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Include;

@Include(value="VideoToolbox/VTErrors.h")
public enum VTErrors$VTDecodeFrameFlags implements IntEnum<VTErrors$VTDecodeFrameFlags> {
	kVTDecodeFrame_EnableAsynchronousDecompression,
	kVTDecodeFrame_DoNotOutputFrame,
	kVTDecodeFrame_1xRealTimePlayback,
	kVTDecodeFrame_EnableTemporalProcessing;

	public native int value();

	@Override
	public boolean isSet(int v) {
		return (this.value() & v) != 0;
	}

	/**
	 * With no arguments the result is 0, meaning no flags.
	 */
	public static int or(VTErrors$VTDecodeFrameFlags... vals){
		int v = 0;
		for (VTErrors$VTDecodeFrameFlags e : vals) {
			v |= e.value();
		}
		return v;
	}

	public static VTErrors$VTDecodeFrameFlags fromValue(int v) {
		return JNI.enumFromValue(v, values());
	}
}
