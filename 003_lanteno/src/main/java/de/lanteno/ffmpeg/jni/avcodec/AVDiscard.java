package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

/**
 * Numeric values come from the native value() call, not from Java ordinals. fromValue maps a
 * native value back to a constant.
 */
@PlatformTarget(name = "libavcodec/avcodec.h")
public enum AVDiscard implements IntEnum<AVDiscard> {

	/**
	 * Discard nothing
	 */
	AVDISCARD_NONE,
	/**
	 * Discard useless packets like 0 size packets in avi
	 */
	AVDISCARD_DEFAULT,
	/**
	 * discard all non reference
	 */
	AVDISCARD_NONREF,
	/**
	 * discard all bidirectional frames
	 */
	AVDISCARD_BIDIR,
	/**
	 * discard all non intra frames
	 */
	AVDISCARD_NONINTRA,
	/**
	 * discard all frames except keyframes
	 */
	AVDISCARD_NONKEY,
	/**
	 * discard all
	 */
	AVDISCARD_ALL;

	@Override
	public native int value();

	public static AVDiscard fromValue(int value) {
		return JNI.enumFromValue(value, AVDiscard.values());
	}
}
