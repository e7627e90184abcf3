package de.lanteno.jni.win32;

import de.lanteno.jni.Header;

/**
 * Created by IAssocHandler.CreateInvoker. The holder releases it with SafeRelease when done.
 */
@Header(file = "Shobjidl.h")
public class Shobjidl$IAssocHandlerInvoker extends Unknwn.IUnknown<Shobjidl$IAssocHandlerInvoker> {
	
	protected Shobjidl$IAssocHandlerInvoker(long peer) {
		super(peer);
	}
	
	/**
	 * <p>Invokes the application associated with this handler.</p>
	 */
	public void Invoke() {
		int status = Shobjidl.IAssocHandlerInvoker_Invoke(ptr);
		HResultException.checkAllowed(status);
	}
	
	public boolean SupportsSelection() {
		return Shobjidl.IAssocHandlerInvoker_SupportsSelection(ptr) != 0;
	}
}
