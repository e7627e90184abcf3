/*
 * Mirrors the native field-order enum for interlaced video; value() is native and fromValue
 * converts a native int back to a constant.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("libavcodec/avcodec.h")
public enum AVFieldOrder implements IntEnum<AVFieldOrder> {
	AV_FIELD_UNKNOWN,
	AV_FIELD_PROGRESSIVE,
	AV_FIELD_TT,
	AV_FIELD_BB,
	AV_FIELD_TB,
	AV_FIELD_BT;

	@Override
	public native int value();

	public static AVFieldOrder fromValue(int value) {
		return PointerHelper.enumOf(value, values());
	}
}
