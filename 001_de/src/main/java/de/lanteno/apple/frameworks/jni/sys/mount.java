/*
 * Maps a text string to a native long by passing its UTF-8 bytes to the native statfs_flags; class
 * initialization registers the class with Library before flagsOf can run, and a null string fails
 * in getBytes with a NullPointerException.
 */
package de.lanteno.apple.frameworks.jni.sys;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary;

import java.nio.charset.StandardCharsets;

@NativeLibrary(value = "AppleFrameworks")
@Includes(value = {
		@Include(value = "sys/param.h"),
		@Include(value = "sys/mount.h")
})
public class mount extends Library {

	static {
		Library.register(mount.class);
	}

	public static final long MNT_NOATIME = 1048576L;

	public static long flagsOf(String flags) {
		return statfs_flags(flags.getBytes(StandardCharsets.UTF_8));
	}

	@NativeFunction
	private static native long statfs_flags(byte[] flags);

}
