package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Header(file = "Shobjidl.h")
public enum Shobjidl$SIGDN implements IntEnum<Shobjidl$SIGDN> {
	SIGDN_NORMALDISPLAY,
	SIGDN_PARENTRELATIVEPARSING,
	SIGDN_DESKTOPABSOLUTEPARSING,
	SIGDN_PARENTRELATIVEEDITING,
	SIGDN_DESKTOPABSOLUTEEDITING,
	SIGDN_FILESYSPATH,
	SIGDN_URL,
	SIGDN_PARENTRELATIVEFORADDRESSBAR,
	SIGDN_PARENTRELATIVE;
	
	/**
	 * This is native, so each number comes from the header. getResultAsPath relies on
	 * SIGDN_FILESYSPATH.
	 */
	@Override
	public native int value();
	
	public static Shobjidl$SIGDN fromValue(int i) {
		return JNI.enumFromValue(i, values());
	}
}
