package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Include;

@Include(value = "VideoToolbox/VTErrors.h")
public enum VTErrors$VTDecodeInfoFlags implements IntEnum<VTErrors$VTDecodeInfoFlags> {
	kVTDecodeInfo_Asynchronous,
	kVTDecodeInfo_FrameDropped;

	@Override
	public boolean isSet(int v) {
		return (this.value() & v) != 0;
	}

	public native int value();

	public static VTErrors$VTDecodeInfoFlags fromValue(int v) {
		return JNI.enumFromValue(v, values());
	}
}
