package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Header(file = "Shobjidl.h")
public enum Shobjidl$ASSOC_FILTER implements IntEnum<Shobjidl$ASSOC_FILTER> {
	ASSOC_FILTER_NONE,
	ASSOC_FILTER_RECOMMENDED;
	
	/**
	 * value() is native, so each number comes from the header and not from the order of
	 * declaration.
	 */
	@Override
	public native int value();
	
	public static Shobjidl$ASSOC_FILTER fromValue(int i) {
		return JNI.enumFromValue(i, values());
	}
}
