/*
 * Java view of the Windows POINT struct, with native accessors for its LONG x and y fields and its
 * native byte size in SIZEOF.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include("Windows.h")
public class POINT extends Struct<POINT> {
	protected POINT(long peer) {
		super(peer);
	}
	
	public native int x();

	public native void x(@CType("LONG") int x);

	public native int y();

	public native void y(@CType("LONG") int y);
	
	public static final long SIZEOF = SIZEOF();
	@SizeOf
	private native static long SIZEOF();
}
