package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;

@Include(header = "Propsys.h")
public class Propsys extends Library {

	/**
	 * Flat form of the COM method; thiz is the interface the call is made on, and the HRESULT is
	 * returned.
	 */
	static native int IPropertyStore_GetValue(Pointer<Propsys$IPropertyStore> thiz, Pointer<PROPERTYKEY> key, Pointer<PROPVARIANT> value);

}
