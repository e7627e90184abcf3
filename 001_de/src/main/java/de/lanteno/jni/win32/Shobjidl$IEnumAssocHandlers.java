package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

import java.util.Iterator;

@Header(file = "Shobjidl.h")
public class Shobjidl$IEnumAssocHandlers extends Unknwn.IUnknown<Shobjidl$IEnumAssocHandlers> implements Iterable<Shobjidl$IAssocHandler> {
	
	protected Shobjidl$IEnumAssocHandlers(long peer) {
		super(peer);
	}
	
	/**
	 * extension is passed as pszExtra. Only the pointer holder is freed here, and the caller owns
	 * the returned enumerator.
	 */
	public static Shobjidl$IEnumAssocHandlers Create(String extension, Shobjidl$ASSOC_FILTER filter) {
		PPointer<Shobjidl$IEnumAssocHandlers> ppEnumHandler = PPointer.allocate(Shobjidl$IEnumAssocHandlers.class);
		try {
			int status = Shobjidl.SHAssocEnumHandlers(extension, filter.value(), ppEnumHandler);
			HResultException.checkAllowed(status);
			return ppEnumHandler.getPointer().get();
		} finally {
			STDLib.free(ppEnumHandler);
		}
	}
	
	@Override
	public Iterator<Shobjidl$IAssocHandler> iterator() {
		return new AssocHandlerIterator(this);
	}
}
