/*
 * Describes one uncompressed input frame for ProResEncoder.encodeFrame as a native struct: a pixel
 * buffer address, its row stride in bytes, a PRPixelFormat code and the dimensions in pixels.
 */
package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

@Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
public class PRSourceFrame extends Struct<PRSourceFrame> {
	// @formatter:off
	// typedef struct _PRSourceFrame
	// {
	//     const void* baseAddr;
	//     int rowBytes;
	//     PRPixelFormat format;
	//     int width;
	//     int height;
	// } PRSourceFrame;
	// @formatter:on

	PRSourceFrame(long peer) {
		super(peer);
	}

	public native Pointer<?> baseAddr();

	// Only the address is stored, so the pixel memory has to stay allocated until the encode call
	// that reads this struct returns.
	public native void baseAddr(@CType(value = "const void*") Pointer<?> value);

	public native int rowBytes();

	public native void rowBytes(int value);

	public native int format();

	public native void format(@CType(value = "PRPixelFormat") int value);

	public native int width();

	public native void width(int value);

	public native int height();

	public native void height(int value);

	@SizeOf
	private static native long SIZEOF();

	public static final long SIZEOF = SIZEOF();
}
