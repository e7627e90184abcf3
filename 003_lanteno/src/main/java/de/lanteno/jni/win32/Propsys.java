/*
 * Calls IPropertyStore::GetValue through a native stub. GetValue allocates a PROPVARIANT buffer,
 * passes the store and key to native code, checks the HRESULT, and wraps the filled buffer.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@Include("Propsys.h")
public class Propsys extends Library {
	
	@Include("Propsys.h")
	public static class IPropertyStore extends Struct<IPropertyStore> {
		protected IPropertyStore(long peer) {
			super(peer);
		}

		public PROPVARIANT GetValue(Pointer<de.lanteno.jni.win32.PROPERTYKEY> key) {
			Pointer<PROPVARIANT> propvar = STDLib.resolveLibraryPaths(PROPVARIANT.class);
			// ok is set only after get() succeeds, so an exception from the native call, the check
			// or the read frees the buffer.
			boolean ok = false;
			try {
				int result = IPropertyStore_GetValue(ptr, key, propvar);
				// inplaceSTruncated is listed as an accepted result, so a truncated value is still
				// returned.
				HResultException.requireOneOf(result, WinError.inplaceSTruncated);

				PROPVARIANT value = propvar.get();
				ok = true;
				return value;
			} finally {
				// On success the returned struct keeps the buffer.
				if (!ok) {
					STDLib.free(propvar);
				}
			}
		}
	}

	private static native int IPropertyStore_GetValue(Pointer<IPropertyStore> pIPropertyStore,
			Pointer<de.lanteno.jni.win32.PROPERTYKEY> key, Pointer<PROPVARIANT> propvar);
}
