package de.lanteno.jni.win32;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Header;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

/**
 * Native bindings for Shobjidl.h. COM methods are flat functions that take the interface pointer
 * as This and return the HRESULT as an int, which the wrapper classes check.
 */
@Header(file = "Shobjidl.h")
public class Shobjidl extends Library {
	@Constant
	private static native Guiddef.IID IID_IDataObject();
	
	/**
	 * Each identifier is read from the native side once, when this class is initialized.
	 */
	static Guiddef.IID dataObjectIid = IID_IDataObject();
	
	@Constant
	private static native Guiddef.CLSID CLSID_FileOpenDialog();
	
	/**
	 * Unlike the other identifiers this one is public, so it can be used outside this package
	 * together with fileDialogIid.
	 */
	public static Guiddef.CLSID fileOpenDialogClsid = CLSID_FileOpenDialog();
	
	@Constant
	private static native Guiddef.IID IID_IFileDialog();
	
	public static Guiddef.IID fileDialogIid = IID_IFileDialog();
	
	@Constant
	private static native Guiddef.IID IID_IShellItem();
	
	static Guiddef.IID shellItemIid = IID_IShellItem();
	
	/**
	 * ppv receives the new item in the interface named by riid.
	 */
	static native int SHCreateItemFromIDList(@NativeType(name = "PCIDLIST_ABSOLUTE") Pointer<Shlobj.ITEMIDLIST> pidl, @NativeType(name = "REFIID") Pointer<Guiddef.IID> riid, PPointer<?> ppv);
	
	/**
	 * pszExtra is the extension to look up, and afFilter takes an ASSOC_FILTER value().
	 */
	static native int SHAssocEnumHandlers(@NativeType(name = "PCWSTR") String pszExtra, @NativeType(name = "ASSOC_FILTER") int afFilter, @NativeType(name = "IEnumAssocHandlers**") PPointer<Shobjidl$IEnumAssocHandlers> ppEnumHandler);
	
	/**
	 * celt handlers are requested, and fetched receives how many were written to rgelt.
	 */
	static native int IEnumAssocHandlers_Next(Pointer<Shobjidl$IEnumAssocHandlers> This, @NativeType(name = "ULONG") long celt, @NativeType(name = "IAssocHandler**") PPointer<Shobjidl$IAssocHandler> rgelt, @NativeType(name = "ULONG*") LongPointer fetched);

	/**
	 * ppsz receives a pointer to a wide string produced by the callee.
	 */
	static native int IAssocHandler_GetUIName(Pointer<Shobjidl$IAssocHandler> This, @NativeType(name = "LPWSTR*") PPointer<Byte> ppsz);
	
	static native int IAssocHandler_IsRecommended(Pointer<Shobjidl$IAssocHandler> This);
	
	static native int IAssocHandler_Invoke(Pointer<Shobjidl$IAssocHandler> This, Pointer<Shobjidl$IDataObject> m_roPtr);
	
	static native int IAssocHandler_CreateInvoker(Pointer<Shobjidl$IAssocHandler> This, Pointer<Shobjidl$IDataObject> pdo, PPointer<Shobjidl$IAssocHandlerInvoker> ppInvoker);
	
	static native int IAssocHandlerInvoker_Invoke(Pointer<Shobjidl$IAssocHandlerInvoker> This);
	
	static native int IAssocHandlerInvoker_SupportsSelection(Pointer<Shobjidl$IAssocHandlerInvoker> This);
	
	
	static native int IFileDialog_GetOptions(Pointer<Shobjidl$IFileDialog> This, @NativeType(name = "FILEOPENDIALOGOPTIONS*") IntPointer pfos);
	
	static native int IFileDialog_SetFolder(Pointer<Shobjidl$IFileDialog> This, Pointer<Shobjidl$IShellItem> m_roPtr);
	
	static native int IFileDialog_SetOptions(Pointer<Shobjidl$IFileDialog> This, @NativeType(name = "FILEOPENDIALOGOPTIONS") int fos);
	
	static native int IFileDialog_SetTitle(Pointer<Shobjidl$IFileDialog> This, @NativeType(name = "LPCWSTR") String pszTitle);
	
	static native int IModalWindow_Show(Pointer<Shobjidl$IFileDialog> This, @NativeType(name = "HWND") Pointer<?> m_roPtr);
	
	static native int IFileDialog_GetResult(Pointer<Shobjidl$IFileDialog> This, @NativeType(name = "IShellItem**") PPointer<Shobjidl$IShellItem> ppsi);
	
	static native int IShellItem_GetDisplayName(Pointer<Shobjidl$IShellItem> This, Shobjidl$SIGDN sigdnName, @NativeType(name = "HWND*") PPointer<Byte> ppszName);
}
