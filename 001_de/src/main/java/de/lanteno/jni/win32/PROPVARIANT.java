/*
 * Wraps a native PROPVARIANT struct by its peer address, exposing its byte size and the pwszVal
 * field through native calls.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(header = "Propidl.h")
public class PROPVARIANT extends Struct<PROPVARIANT> {
	protected PROPVARIANT(long peer) {
		super(peer);
	}

	@SizeOf
	private static native long SIZEOF();
	
	public static final long SIZEOF = SIZEOF();
	
	public native BytePointer pwszVal();
}
