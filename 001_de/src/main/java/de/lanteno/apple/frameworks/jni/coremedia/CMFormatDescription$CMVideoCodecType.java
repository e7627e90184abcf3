package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

/**
 * The four-character codes of the video codecs a compression session is created for.
 */
@Include(value = "CoreMedia/CMFormatDescription.h")
public enum CMFormatDescription$CMVideoCodecType implements IntEnum<CMFormatDescription$CMVideoCodecType> {
	;

	@Override
	public native int value();

	public static CMFormatDescription$CMVideoCodecType fromValue(int value) {
		return JNI.enumFromValue(value, CMFormatDescription$CMVideoCodecType.values());
	}
}
