/*
 * Java view of a native PREncodingParams struct at the peer address, where each getter and setter
 * pair reads or writes one field in native memory. The two enum fields travel as raw ints,
 * matching PRCodecType.value() and PRInterlaceMode.value().
 */
package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

@Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
public class PREncodingParams extends Struct<PREncodingParams> {
	// @formatter:off
	// typedef struct _PREncodingParams
	// {
	//     PRCodecType proResType;
	//     PRInterlaceMode interlaceMode;
	//     bool preserveAlpha;
	// } PREncodingParams;
	// @formatter:on

	PREncodingParams(long peer) {
		super(peer);
	}

	public native int proResType();

	public native void proResType(@CType(value = "PRCodecType") int value);

	public native int interlaceMode();

	public native void interlaceMode(@CType(value = "PRInterlaceMode") int value);

	public native boolean preserveAlpha();

	public native void preserveAlpha(@CType(value = "bool") boolean value);

	@SizeOf
	private static native long SIZEOF();

	// Computed by a native call during class initialization, so the native library has to be
	// loaded before this class is first used.
	public static final long SIZEOF = SIZEOF();
}
