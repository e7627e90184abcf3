package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@Include(header = "Propsys.h")
public class Propsys extends Library {

	/**
	 * Flat form of the COM method; thiz is the interface the call is made on, and the HRESULT is
	 * returned.
	 */
	static native int IPropertyStore_GetValue(Pointer<IPropertyStore> thiz, Pointer<PROPERTYKEY> key, Pointer<PROPVARIANT> value);

    @Include(header = "Propsys.h")
    public static class IPropertyStore extends Struct<IPropertyStore> {
        protected IPropertyStore(long peer) {
            super(peer);
        }

        /**
         * Allocates a temporary PROPVARIANT for the native call to fill.
         */
        public PROPVARIANT GetValue(Pointer<PROPERTYKEY> key) {
            Pointer<PROPVARIANT> value = STDLib.allocate(PROPVARIANT.class);
            try {
                // inplaceSTruncated is passed to the check as an additional allowed result.
                HResultException.checkAllowed(Propsys.IPropertyStore_GetValue(ptr, key, value), WinError.inplaceSTruncated);
                return value.get();
            } finally {
                // Runs even when the check throws, so the temporary buffer is released on every path.
                STDLib.free(value);
            }
        }
    }
}
