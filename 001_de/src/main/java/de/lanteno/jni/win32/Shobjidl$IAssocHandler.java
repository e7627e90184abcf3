package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

@Header(file = "Shobjidl.h")
public class Shobjidl$IAssocHandler extends Unknwn.IUnknown<Shobjidl$IAssocHandler> {
	
	protected Shobjidl$IAssocHandler(long peer) {
		super(peer);
	}
	
	public String GetUIName() {
		PPointer<Byte> ppsz = PPointer.allocate(Byte.class);
		try {
			int status = Shobjidl.IAssocHandler_GetUIName(ptr, ppsz);
			HResultException.checkAllowed(status);
			// The name is read from the string pointer that the call stored, limited to 500.
			return ppsz.getPointer().asBytePointer().readUtf16(500);
		} finally {
			STDLib.persistBack(ppsz);
		}
	}
	
	public boolean IsRecommended() {
		// Only S_OK counts as recommended. S_FALSE and any failure code both give false.
		return Shobjidl.IAssocHandler_IsRecommended(ptr) == WinError.sOk;
	}
	
	public void invoke(Pointer<Shobjidl$IDataObject> dataObject) {
		int status = Shobjidl.IAssocHandler_Invoke(ptr, dataObject);
		HResultException.checkAllowed(status);
	}
	
	/**
	 * Wraps the file in a one-item data object, which is released even if the call throws.
	 */
	public void invoke(String fileName) {
		Shobjidl$IDataObject df = Shobjidl$IDataObject.create(fileName);
		try {
			invoke(df.ptr);
		} finally {
			SafeRelease(df);
		}
	}
	
	/**
	 * The caller owns the returned invoker and must release it.
	 */
	public Shobjidl$IAssocHandlerInvoker CreateInvoker(Shobjidl$IDataObject dataObject) {
		PPointer<Shobjidl$IAssocHandlerInvoker> pId = PPointer.allocate(Shobjidl$IAssocHandlerInvoker.class);
		try {
			int status = Shobjidl.IAssocHandler_CreateInvoker(ptr, dataObject.ptr, pId);
			HResultException.checkAllowed(status);
			return pId.getPointer().get();
		} finally {
			STDLib.persistBack(pId);
		}
	}
}
