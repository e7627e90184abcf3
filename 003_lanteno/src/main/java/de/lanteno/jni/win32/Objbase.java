/*
 * Wraps COM setup and object creation from Objbase.h: thread initialisation, process security,
 * instance creation through a CLSID and IID, and GUID to text conversion. Each public helper
 * passes the native HRESULT through HResultException. Where a helper allocates a native buffer, it
 * releases it with STDLib.free in a finally block.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Include("Objbase.h")
public class Objbase extends Library {
	private static Logger log = LoggerFactory.getLogger(Objbase.class);
	
	@Constant
	private static native int CLSCTX_ALL();
	/**
	 * Read once from the native constant during static initialisation; the field is not final, so
	 * any code can reassign it.
	 */
	public static int clsctxAll = CLSCTX_ALL();

	@Constant
	private static native int CLSCTX_INPROC_SERVER();
	public static int clsctxInprocServer = CLSCTX_INPROC_SERVER();
	
	public static void initializeCom(int coinit) {
		int result = CoInitializeEx(null, coinit);
		// S_FALSE is passed as allowed here. When it is the result, only a debug line is logged,
		// because it means COM was already initialised on this thread.
		if (HResultException.checkAllowed(result, WinError.sFalse) == WinError.sFalse) {
			log.debug("The COM library is already initialized on this thread");			
		}
	}
	
	private static native int CoInitializeEx(@CType("LPVOID") Pointer<?> reserved, @CType("DWORD") int coinit);

	public static native void CoUninitialize();
	
	public static void initializeSecurity(
			
			Pointer<?>  pVoid,
			
			long  cAuthSvc,
			
			Pointer<?>  pAsAuthSvc,
			
			Pointer<?> pReserved1,
			
			int dwAuthnLevel,
			
			int dwImpLevel,
			
			Pointer<?> pReserved2,
			
			int dwCapabilities,
			
			Pointer<?>  pReserved3) {
		
		int result = CoInitializeSecurity0(
				pVoid,
				cAuthSvc,
				pAsAuthSvc,
				pReserved1,
				dwAuthnLevel,
				dwImpLevel, 
				pReserved2,
				dwCapabilities,
				pReserved3);
 
		// Without a list of allowed codes, only the default outcome of checkAllowed is accepted
		// for the security call.
		HResultException.checkAllowed(result);
	}
	
	@NativeName("CoInitializeSecurity")
	public static native int CoInitializeSecurity0(
			
			@CType("PSECURITY_DESCRIPTOR")
			Pointer<?>  pVoid,
			
			long  cAuthSvc,
			
			@CType("SOLE_AUTHENTICATION_SERVICE*")
			Pointer<?>  pAsAuthSvc,
			
			@CType("void*")
			Pointer<?> pReserved1,
			
			@CType("DWORD")
			int dwAuthnLevel,
			
			@CType("DWORD")
			int dwImpLevel,
			
			@CType("void*")
			Pointer<?> pReserved2,
			
			@CType("DWORD")
			int dwCapabilities,
			
			@CType("void*")
			Pointer<?>  pReserved3);
	
	/**
	 * @param rclsid
	 * @param pUnkOuter
	 * @param dwClsContext
	 * @param riid
	 * @param comClass
	 */
	public static <T> T createInstance(
			
			Guiddef.CLSID rclsid,
			
			Pointer<?> pUnkOuter,
			
			int dwClsContext,
			
			Guiddef.IID riid,
			
			Class<T> comClass) {
		
		// A native slot that receives the interface pointer written by CoCreateInstance.
		PPointer<T> ppv = PPointer.allocate(comClass);
		try {
			int result = CoCreateInstance(
					rclsid != null ? rclsid.ptr :  null,
					 
					pUnkOuter,
					dwClsContext,
					riid != null ? riid.ptr : null, 
					ppv);
			
			HResultException.checkAllowed(result);
			
			// Reads the pointer the call stored in the slot and wraps it as T. This happens after
			// the HRESULT check and before the slot is freed.
			return ppv.getPointer().get();
		} finally {
			// Only the slot is freed; the created COM object it pointed to stays alive and belongs
			// to the caller.
			STDLib.free(ppv);
		}
	}
	
	private static native int CoCreateInstance(
			
			@CType("REFCLSID")
			Pointer<Guiddef.CLSID>  rclsid,
			
			@CType("LPUNKNOWN")
			Pointer<?> pUnkOuter,
			
			@CType("DWORD")
			int dwClsContext,
			
			@CType("REFIID")
			Pointer<Guiddef.IID> riid, 
			
			@CType("LPVOID")
			PPointer<?> ppv);
	
	public static native void CoTaskMemFree(Pointer<?> pv);
	
	public static String guidToString(Pointer<Guiddef.GUID> guid) {
		// A scratch buffer for the GUID text. It is freed in finally even if reading it throws.
		BytePointer bp = BytePointer.allocate(100L);
		
		StringFromGUID2(guid, bp, 100);
		
		try {
			return bp.readUtf16(100);
		} finally {
			STDLib.free(bp);
		}
	}
	
	private static native int StringFromGUID2(
			@CType("REFGUID")
			Pointer<Guiddef.GUID> rguid,
			
			//The destination buffer to receive the string
			@CType("LPOLESTR")
			Pointer<?> lpsz,
			
			//Size of the destination buffer in characters
			int cchMax);
}
