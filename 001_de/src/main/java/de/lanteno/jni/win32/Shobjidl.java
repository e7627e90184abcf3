/*
 * Wraps Windows shell COM interfaces to list the handlers associated with a file extension, run
 * those handlers on files, and show a file-open dialog. Each native function takes the interface
 * pointer as its first argument and returns an HRESULT as an int, which the wrapper passes to
 * HResultException.checkAllowed. Out-parameters go into a PPointer or IntPointer holder that is
 * allocated before the call and freed in a finally block once the result has been read. Interface
 * identifiers are read from native code once, at class initialization. Temporary interface objects
 * are released with SafeRelease after use.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Header;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import com.google.common.collect.Lists;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.STDLib;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

@Header(file = "Shobjidl.h")
public class Shobjidl extends Library {
	@Constant
	private static native Guiddef.IID IID_IDataObject();
	
	static Guiddef.IID dataObjectIid = IID_IDataObject();
	
	@Constant
	private static native Guiddef.CLSID CLSID_FileOpenDialog();
	
	public static Guiddef.CLSID fileOpenDialogClsid = CLSID_FileOpenDialog();
	
	@Constant
	private static native Guiddef.IID IID_IFileDialog();
	
	public static Guiddef.IID fileDialogIid = IID_IFileDialog();
	
	@Constant
	private static native Guiddef.IID IID_IShellItem();
	
	/**
	 * IShellItem.create passes this IID so that SHCreateItemFromIDList returns an IShellItem.
	 */
	static Guiddef.IID shellItemIid = IID_IShellItem();
	
	static native int SHCreateItemFromIDList(@NativeType(name = "PCIDLIST_ABSOLUTE") Pointer<Shlobj.ITEMIDLIST> pidl, @NativeType(name = "REFIID") Pointer<Guiddef.IID> riid, PPointer<?> ppv);
	
	static native int SHAssocEnumHandlers(@NativeType(name = "PCWSTR") String pszExtra, @NativeType(name = "ASSOC_FILTER") int afFilter, @NativeType(name = "IEnumAssocHandlers**") PPointer<IEnumAssocHandlers> ppEnumHandler);
	
	/**
	 * celt is the number of handlers requested, rgelt receives them, and fetched receives the
	 * count actually written.
	 */
	static native int IEnumAssocHandlers_Next(Pointer<IEnumAssocHandlers> This, @NativeType(name = "ULONG") long celt, @NativeType(name = "IAssocHandler**") PPointer<IAssocHandler> rgelt, @NativeType(name = "ULONG*") LongPointer fetched);

	static native int IAssocHandler_GetUIName(Pointer<IAssocHandler> This, @NativeType(name = "LPWSTR*") PPointer<Byte> ppsz);
	
	static native int IAssocHandler_IsRecommended(Pointer<IAssocHandler> This);
	
	static native int IAssocHandler_Invoke(Pointer<IAssocHandler> This, Pointer<IDataObject> m_roPtr);
	
	static native int IAssocHandler_CreateInvoker(Pointer<IAssocHandler> This, Pointer<IDataObject> pdo, PPointer<IAssocHandlerInvoker> ppInvoker);
	
	static native int IAssocHandlerInvoker_Invoke(Pointer<IAssocHandlerInvoker> This);
	
	static native int IAssocHandlerInvoker_SupportsSelection(Pointer<IAssocHandlerInvoker> This);
	
	
	static native int IFileDialog_GetOptions(Pointer<IFileDialog> This, @NativeType(name = "FILEOPENDIALOGOPTIONS*") IntPointer pfos);
	
	static native int IFileDialog_SetFolder(Pointer<IFileDialog> This, Pointer<IShellItem> m_roPtr);
	
	static native int IFileDialog_SetOptions(Pointer<IFileDialog> This, @NativeType(name = "FILEOPENDIALOGOPTIONS") int fos);
	
	static native int IFileDialog_SetTitle(Pointer<IFileDialog> This, @NativeType(name = "LPCWSTR") String pszTitle);
	
	static native int IModalWindow_Show(Pointer<IFileDialog> This, @NativeType(name = "HWND") Pointer<?> m_roPtr);
	
	static native int IFileDialog_GetResult(Pointer<IFileDialog> This, @NativeType(name = "IShellItem**") PPointer<IShellItem> ppsi);
	
	static native int IShellItem_GetDisplayName(Pointer<IShellItem> This, SIGDN sigdnName, @NativeType(name = "HWND*") PPointer<Byte> ppszName);

    @Header(file = "Shobjidl.h")
    public enum ASSOC_FILTER implements IntEnum<ASSOC_FILTER> {
    	ASSOC_FILTER_NONE,
    	ASSOC_FILTER_RECOMMENDED;

    	@Override
    	public native int value();

    	/**
    	 * Delegates to JNI.enumFromValue with every constant of this enum, so it maps a native int
    	 * back to a constant.
    	 */
    	public static ASSOC_FILTER fromValue(int i) {
    		return JNI.enumFromValue(i, values());
    	}
    }

    @Header(file = "Shobjidl.h")
    public enum FILEOPENDIALOGOPTIONS implements IntEnum<FILEOPENDIALOGOPTIONS> {
    	FOS_OVERWRITEPROMPT,
    	FOS_STRICTFILETYPES,
    	FOS_NOCHANGEDIR,
    	FOS_PICKFOLDERS,
    	FOS_FORCEFILESYSTEM,
    	FOS_ALLNONSTORAGEITEMS,
    	FOS_NOVALIDATE,
    	FOS_ALLOWMULTISELECT,
    	FOS_PATHMUSTEXIST,
    	FOS_FILEMUSTEXIST,
    	FOS_CREATEPROMPT,
    	FOS_SHAREAWARE,
    	FOS_NOREADONLYRETURN,
    	FOS_NOTESTFILECREATE,
    	FOS_HIDEMRUPLACES,
    	FOS_HIDEPINNEDPLACES,
    	FOS_NODEREFERENCELINKS,
    	FOS_DONTADDTORECENT,
    	FOS_FORCESHOWHIDDEN,
    	FOS_DEFAULTNOMINIMODE,
    	FOS_FORCEPREVIEWPANEON;

    	@Override
    	public native int value();

    	public static FILEOPENDIALOGOPTIONS fromValue(int i) {
    		return JNI.enumFromValue(i, values());
    	}
    }

    @Header(file = "Shobjidl.h")
    public static class IAssocHandler extends Unknwn.IUnknown<IAssocHandler> {

    	protected IAssocHandler(long peer) {
    		super(peer);
    	}

    	public String GetUIName() {
    		PPointer<Byte> ppsz = PPointer.allocate(Byte.class);
    		try {
    			// The handler writes a pointer to a wide string into ppsz, and the next line reads
    			// it with a limit of 500.
    			HResultException.checkAllowed(Shobjidl.IAssocHandler_GetUIName(ptr, ppsz));
    			return ppsz.getPointer().asBytePointer().readUtf16(500);
    		} finally {
    			// Frees only the holder, after the string has already been copied into a Java
    			// String.
    			STDLib.free(ppsz);
    		}
    	}

    	public boolean IsRecommended() {
    		// Only S_OK gives true; S_FALSE or any other status gives false and does not throw.
    		return Shobjidl.IAssocHandler_IsRecommended(ptr) == WinError.sOk;
    	}

    	public void invoke(Pointer<IDataObject> dataObject) {
    		HResultException.checkAllowed(Shobjidl.IAssocHandler_Invoke(ptr, dataObject));
    	}

    	/**
    	 * Wraps the single file in a data object and releases it in finally, so it is released
    	 * even if invoke throws.
    	 */
    	public void invoke(String fileName) {
    		IDataObject df = IDataObject.create(fileName);
    		try {
    			invoke(df.ptr);
    		} finally {
    			SafeRelease(df);
    		}
    	}

    	public IAssocHandlerInvoker CreateInvoker(IDataObject dataObject) {
    		PPointer<IAssocHandlerInvoker> pId = PPointer.allocate(IAssocHandlerInvoker.class);
    		try {
    			HResultException.checkAllowed(Shobjidl.IAssocHandler_CreateInvoker(ptr, dataObject.ptr, pId));
    			// The holder is freed in finally, but the interface it pointed to is returned to
    			// the caller.
    			return pId.getPointer().get();
    		} finally {
    			STDLib.free(pId);
    		}
    	}
    }

    @Header(file = "Shobjidl.h")
    public static class IAssocHandlerInvoker extends Unknwn.IUnknown<IAssocHandlerInvoker> {

    	protected IAssocHandlerInvoker(long peer) {
    		super(peer);
    	}

    	/**
    	 * <p>Invokes the application associated with this handler.</p>
    	 */
    	public void Invoke() {
    		HResultException.checkAllowed(Shobjidl.IAssocHandlerInvoker_Invoke(ptr));
    	}

    	public boolean SupportsSelection() {
    		return Shobjidl.IAssocHandlerInvoker_SupportsSelection(ptr) == WinError.sOk;
    	}
    }

    @Header(file = "Shobjidl.h")
    public static class IDataObject extends Unknwn.IUnknown<IDataObject> {

    	protected IDataObject(long peer) {
    		super(peer);
    	}

    	public static IDataObject create(String fileName) {
    		return create(Lists.newArrayList(fileName));
    	}

    	/**
    	 * Paths that Shlobj.ITEMIDLIST.create turns into null are skipped. An empty list, or one with
    	 * no resolvable path, passes cidl 0.
    	 */
    	public static IDataObject create(List<String> fileNames) {
    		PPointer<IDataObject> pdtobj = PPointer.allocate(IDataObject.class);
    		int cidl = 0;
    		// There is one slot per input name. Names that cannot be resolved leave trailing slots
    		// unused, because cidl only counts the filled ones.
    		PPointer<Shlobj.ITEMIDLIST> apidl = PPointer.allocate(fileNames.size(), Shlobj.ITEMIDLIST.class);
    		Pointer<Shlobj.ITEMIDLIST> pidlFolder = STDLib.allocate(Shlobj.ITEMIDLIST.class);
    		try {
    			for (int i = 0; i < fileNames.size(); i++) {
    				Shlobj.ITEMIDLIST itemIdList = Shlobj.ITEMIDLIST.create(Paths.get(fileNames.get(i)));
    				if (itemIdList != null) {
    					// keep the array compact so that the first cidl entries are the valid ones
    					apidl.setPointerAt(cidl, itemIdList.ptr);
    					cidl++;
    				}
    			}
    			// For example, ["a", "missing", "b"] where "missing" resolves to null gives
    			// apidl[0]=a, apidl[1]=b and cidl=2, so only two IDs are passed.
    			int status = Shlobj.CIDLData_CreateFromIDArray(pidlFolder, cidl, apidl, pdtobj);
    			HResultException.checkAllowed(status);
    			return pdtobj.getPointer().get();
    		} finally {
    			// Frees exactly the first cidl entries, which are the ones filled above. This runs
    			// whether or not CIDLData_CreateFromIDArray succeeded.
    			for (int i = 0; i < cidl; i++) {
    				Shlobj.freeItemIdPointer(apidl.getPointerAt(i));
    			}
    			STDLib.free(apidl);
    			STDLib.free(pdtobj);
    			STDLib.free(pidlFolder);
    		}
    	}
    }

    @Header(file = "Shobjidl.h")
    public static class IEnumAssocHandlers extends Unknwn.IUnknown<IEnumAssocHandlers> implements Iterable<IAssocHandler> {

    	protected IEnumAssocHandlers(long peer) {
    		super(peer);
    	}

    	public static IEnumAssocHandlers Create(String extension, ASSOC_FILTER filter) {
    		PPointer<IEnumAssocHandlers> ppEnumHandler = PPointer.allocate(IEnumAssocHandlers.class);
    		try {
    			// The extension string goes through unchanged as pszExtra, and the filter is
    			// converted with its native value().
    			int status = Shobjidl.SHAssocEnumHandlers(extension, filter.value(), ppEnumHandler);
    			HResultException.checkAllowed(status);
    			return ppEnumHandler.getPointer().get();
    		} finally {
    			STDLib.free(ppEnumHandler);
    		}
    	}

    	@Override
    	public Iterator<IAssocHandler> iterator() {
    		// Each call creates a new AssocHandlerIterator over this enumerator.
    		return new AssocHandlerIterator(this);
    	}
    }

    @Header(file = "Shobjidl.h")
    public static class IFileDialog extends Unknwn.IUnknown<IFileDialog> {

    	/**
    	 * Win32 code 1223 placed in the Win32 failure facility: 0x80070000 | 0x4C7 gives
    	 * 0x800704C7.
    	 */
    	private static final int HRESULT_CANCELLED = 0x80070000 | 1223;

    	protected IFileDialog(long peer) {
    		super(peer);
    	}

    	public int GetOptions() {
    		IntPointer ipFlags = IntPointer.allocate();
    		try {
    			HResultException.checkAllowed(Shobjidl.IFileDialog_GetOptions(ptr, ipFlags));
    			// Returns the raw flag word. Callers combine or test FILEOPENDIALOGOPTIONS values
    			// against it themselves.
    			return ipFlags.getInt();
    		} finally {
    			STDLib.free(ipFlags);
    		}
    	}

    	public void SetFolder(Pointer<IShellItem> psi) {
    		HResultException.checkAllowed(Shobjidl.IFileDialog_SetFolder(ptr, psi));
    	}

    	public void SetFolder(Path path) {
    		// A null path does nothing, so the dialog keeps whatever folder it already had.
    		if (path != null) {
    			IShellItem shellItem = IShellItem.create(path);
    			try {
    				SetFolder(shellItem.ptr);
    			} finally {
    				// Releases the temporary shell item after SetFolder returns, whether or not
    				// that call threw.
    				SafeRelease(shellItem);
    			}
    		}
    	}

    	public void SetOptions(int flags) {
    		HResultException.checkAllowed(Shobjidl.IFileDialog_SetOptions(ptr, flags));
    	}

    	/**
    	 * <p>Specifies the title to place in the title bar of the dialog. If this method is not called, the title bar will have a default value.</p>
    	 *
    	 * @param title The valid string.
    	 */
    	public void SetTitle(String title) {
    		HResultException.checkAllowed(Shobjidl.IFileDialog_SetTitle(ptr, title));
    	}

    	public boolean Show(Pointer<?> hWndOwner) {
    		int status = Shobjidl.IModalWindow_Show(ptr, hWndOwner);
    		// The cancellation status is passed as an extra argument to checkAllowed. Show returns
    		// true only when the value returned equals S_OK.
    		return HResultException.checkAllowed(status, HRESULT_CANCELLED) == WinError.sOk;
    	}

    	/**
    	 * getResultAsPath releases the item it gets from here, so a caller that uses getResult
    	 * directly must release the item itself.
    	 */
    	public IShellItem getResult() {
    		PPointer<IShellItem> ppsi = PPointer.allocate(IShellItem.class);
    		try {
    			HResultException.checkAllowed(Shobjidl.IFileDialog_GetResult(ptr, ppsi));
    			return ppsi.getPointer().get();
    		} finally {
    			STDLib.free(ppsi);
    		}
    	}

    	public Path getResultAsPath() {
    		// Starts as null, so if getResult throws, SafeRelease in finally receives null and
    		// releases nothing.
    		IShellItem item = null;
    		try {
    			item = getResult();
    			// SIGDN_FILESYSPATH requests a file-system path, and Paths.get parses it.
    			return Paths.get(item.GetDisplayName(SIGDN.SIGDN_FILESYSPATH));
    		} finally {
    			SafeRelease(item);
    		}
    	}
    }

    @Header(file = "Shobjidl.h")
    public static class IShellItem extends Unknwn.IUnknown<IShellItem> {

    	protected IShellItem(long peer) {
    		super(peer);
    	}

    	public static IShellItem create(Path path) {
    		Shlobj.ITEMIDLIST itemIdList = Shlobj.ITEMIDLIST.create(path);
    		PPointer<IShellItem> ppsi = PPointer.allocate(IShellItem.class);
    		try {
    			// The item ID list is built from the path first; the shell item is then created
    			// from that list, requesting the IShellItem interface.
    			int status = Shobjidl.SHCreateItemFromIDList(itemIdList.ptr, Shobjidl.shellItemIid.ptr, ppsi);
    			HResultException.checkAllowed(status);
    			return ppsi.getPointer().get();
    		} finally {
    			STDLib.free(ppsi);
    			// The ID list is freed after the call, whether it succeeded or failed.
    			Shlobj.freeItemIdList(itemIdList);
    		}
    	}

    	public String GetDisplayName(SIGDN sigdnName) {
    		PPointer<Byte> ppszName = PPointer.allocate(Byte.class);
    		try {
    			HResultException.checkAllowed(Shobjidl.IShellItem_GetDisplayName(ptr, sigdnName, ppszName));
    			// Reads the wide-string name, stopping at Winbase.maxPath at most.
    			return ppszName.getPointer().asBytePointer().readUtf16(Winbase.maxPath);
    		} finally {
    			STDLib.free(ppszName);
    		}
    	}
    }

    @Header(file = "Shobjidl.h")
    public enum SIGDN implements IntEnum<SIGDN> {
    	SIGDN_NORMALDISPLAY,
    	SIGDN_PARENTRELATIVEPARSING,
    	SIGDN_DESKTOPABSOLUTEPARSING,
    	SIGDN_PARENTRELATIVEEDITING,
    	SIGDN_DESKTOPABSOLUTEEDITING,
    	SIGDN_FILESYSPATH,
    	SIGDN_URL,
    	SIGDN_PARENTRELATIVEFORADDRESSBAR,
    	SIGDN_PARENTRELATIVE;

    	@Override
    	public native int value();

    	public static SIGDN fromValue(int i) {
    		return JNI.enumFromValue(i, values());
    	}
    }
}
