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
         * Allocates a PROPVARIANT for the native call to fill; on success the returned struct keeps that buffer.
         */
        public PROPVARIANT GetValue(Pointer<PROPERTYKEY> key) {
            Pointer<PROPVARIANT> value = STDLib.allocate(PROPVARIANT.class);
            boolean ok = false;
            try {
                // inplaceSTruncated is passed to the check as an additional allowed result.
                HResultException.checkAllowed(Propsys.IPropertyStore_GetValue(ptr, key, value), WinError.inplaceSTruncated);
                PROPVARIANT result = value.get();
                ok = true;
                return result;
            } finally {
                // Runs when the check throws, so the buffer is released on every failing path.
                if (!ok) {
                    STDLib.free(value);
                }
            }
        }
    }
}
