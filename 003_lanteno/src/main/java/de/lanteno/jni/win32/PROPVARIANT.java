/*
 * Java view of a PROPVARIANT that exposes only its wide string member, as a BytePointer, plus the
 * native struct size.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include("Propidl.h")
public class PROPVARIANT extends Struct<PROPVARIANT> {
	protected PROPVARIANT(long peer) {
		super(peer);
	}
	
	public native BytePointer pwszVal();
	
	public static final long SIZEOF = SIZEOF();
	@SizeOf
	private native static long SIZEOF();
}
