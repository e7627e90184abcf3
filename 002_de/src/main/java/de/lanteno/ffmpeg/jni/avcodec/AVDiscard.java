/*
 * Mirrors the native discard levels, from discarding nothing to discarding all; value() reads each
 * constant's int natively and fromValue maps an int back.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("libavcodec/avcodec.h")
public enum AVDiscard implements IntEnum<AVDiscard> {
	AVDISCARD_NONE,
	AVDISCARD_DEFAULT,
	AVDISCARD_NONREF,
	AVDISCARD_BIDIR,
	AVDISCARD_NONKEY,
	AVDISCARD_ALL;

	@Override
	public native int value();

	public static AVDiscard fromValue(int value) {
		return PointerHelper.enumOf(value, values());
	}
}
