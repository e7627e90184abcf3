/*
 * Java views of the Windows GUID structures from guiddef.h, each wrapping a native peer address.
 * GUID gets its text form from Objbase.guidToString and its equality from the native IsEqualGUID
 * comparison.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Include("guiddef.h")
public class Guiddef extends Library {
	@Include("guiddef.h")
	public static class IID extends Struct<IID> {
		private IID(long peer) {
			super(peer);
		}
	}

	@Include("guiddef.h")
	public static class CLSID extends Struct<CLSID> {
		private CLSID(long peer) {
			super(peer);
		}
	}

	@Include("guiddef.h")
	public static class GUID extends Struct<GUID> {
		private GUID(long peer) {
			super(peer);
		}
		
		@Override
		public String toString() {
			return Objbase.guidToString(ptr);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			// The class must match exactly, so a subclass or an IID or CLSID wrapper never equals
			// a GUID. A match compares the contents of both native structs, not their peer
			// addresses.
			if (GUID.class.equals(obj.getClass())) {
				return Guiddef.IsEqualGUID(ptr, ((GUID) obj).ptr);
			}
			return false;
		}
	}
	
	private static native boolean IsEqualGUID(@CType("REFGUID") Pointer<GUID> rguid1, @CType("REFGUID") Pointer<GUID> rguid2);
}
