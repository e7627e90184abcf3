/*
 * Maps one native hardware configuration entry of a codec, as AVCodecLib.avcodec_get_hw_config
 * returns for a codec and index. methods holds a bitmask of AVCodecLib's
 * AV_CODEC_HW_CONFIG_METHOD_* values.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.avutil.AVHWDeviceType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavcodec/avcodec.h")
public class AVCodecHWConfig extends Struct<AVCodecHWConfig> {

	public static final long SIZEOF = SIZEOF();
	
	private AVCodecHWConfig(long address) {
		super(address);
	}
	
	public native AVPixelFormat pix_fmt();
	public native int methods();
	public native void methods(int methods);
	public native AVHWDeviceType device_type();
	public native void device_type(AVHWDeviceType device_type);
	
	@NativeOnly
	private static native long SIZEOF();
}
