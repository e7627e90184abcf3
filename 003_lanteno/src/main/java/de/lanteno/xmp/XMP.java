/*
 * Loads the native library in the static initializer, before any native method here can run, and
 * returns native version information decoded from UTF-8 bytes.
 */
package de.lanteno.xmp;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;

import java.nio.charset.StandardCharsets;

@NativeTypeMapping(name = "de.lanteno.xmp")
@NativeLibrary2(name = "xmp")
public class XMP extends Library {

	static {
		loadLibraries(XMP.class);
	}

	public static String getLibraryPrefix() {
		return new String(GetVersionInfo0(), StandardCharsets.UTF_8);
	}

	private static native byte[] GetVersionInfo0();

	public static native void Initialize();

}
