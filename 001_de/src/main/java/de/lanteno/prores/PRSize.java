/*
 * Java view of a native PRSize struct: width and height are floating-point PRFloat fields read and
 * written in native memory through the peer address, with SIZEOF giving the struct's native byte
 * size.
 */
package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

@Include(value = "ProResTypes.h")
public class PRSize extends Struct<PRSize> {
	// @formatter:off
	// typedef struct _PRSize
	// {
	//     PRFloat width;
	//     PRFloat height;
	// } PRSize;
	// @formatter:on

	PRSize(long peer) {
		super(peer);
	}

	public native double width();

	public native void width(@CType(value = "PRFloat") double value);

	public native double height();

	public native void height(@CType(value = "PRFloat") double value);

	@SizeOf
	private static native long SIZEOF();

	public static final long SIZEOF = SIZEOF();
}
