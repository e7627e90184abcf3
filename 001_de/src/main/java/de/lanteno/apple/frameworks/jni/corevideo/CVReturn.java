/*
 * Turns a CoreVideo status code into an enum constant.
 */
package de.lanteno.apple.frameworks.jni.corevideo;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

/**
 * The status a CoreVideo call returns.
 */
@Include(value = "CoreVideo/CVReturn.h")
public enum CVReturn implements IntEnum<CVReturn> {
	;

	@Override
	public native int value();

	/**
	 * Finds the constant whose native value equals the given code.
	 */
	public static CVReturn fromValue(int value) {
		return JNI.enumFromValue(value, CVReturn.values());
	}
}
