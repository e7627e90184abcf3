/*
 * Maps the EOLE_AUTHENTICATION_CAPABILITIES flags from Objidl.h to a Java enum whose int values
 * come from native code.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;

@Include("Objidl.h")
public class Objidl extends Library {
	@Include("Objidl.h")
	public static enum EOLE_AUTHENTICATION_CAPABILITIES implements IntEnum<EOLE_AUTHENTICATION_CAPABILITIES> {
		EOAC_NONE,
		EOAC_MUTUAL_AUTH,
		EOAC_STATIC_CLOAKING,
		EOAC_DYNAMIC_CLOAKING,
		EOAC_ANY_AUTHORITY,
		EOAC_MAKE_FULLSIC,
		EOAC_DEFAULT,
		EOAC_SECURE_REFS,
		EOAC_ACCESS_CONTROL,
		EOAC_APPID,
		EOAC_DYNAMIC,
		EOAC_REQUIRE_FULLSIC,
		EOAC_AUTO_IMPERSONATE,
		EOAC_DISABLE_AAA,
		EOAC_NO_CUSTOM_MARSHAL;
		
		/**
		 * Native, so the number is the header's constant for this name, not the enum ordinal.
		 */
		@Override
		public native int value();
		
		/**
		 * Converts back by handing the value and every enum constant to JNI.enumFromValue.
		 */
		public static EOLE_AUTHENTICATION_CAPABILITIES fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}
}
