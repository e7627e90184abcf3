/*
 * Wraps shell COM interfaces for file-type handlers and the file dialog as Java objects. Static
 * fields fetch interface and class identifiers from native code once, when the class initializes.
 * Each private native function takes the raw interface pointer first and returns the raw HRESULT,
 * which the nested wrapper classes check with HResultException.requireOneOf. There are two main
 * flows. In one, IEnumAssocHandlers.Create lists the handlers for a file type, and a chosen
 * IAssocHandler is invoked on a path through a temporary IDataObject built from item ID lists. In
 * the other, an IFileDialog is configured, shown, and its IShellItem result is read back as a
 * Path.
 */
package de.lanteno.jni.win32;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

@PlatformTarget(name = "Shobjidl.h")
public class Shobjidl extends Library {

	@NativeFunction
	private native static Guiddef.IID IID_IDataObject();

	/**
	 * Evaluated during class initialization, like every identifier field below, so the native call
	 * runs before any wrapper here can be used.
	 */
	static Guiddef.IID iidDataObject = IID_IDataObject();

	@NativeFunction
	private native static Guiddef.CLSID CLSID_FileOpenDialog();

	public static Guiddef.CLSID clsidFileOpenDialog = CLSID_FileOpenDialog();

	@NativeFunction
	private native static Guiddef.IID IID_IFileDialog();

	public static Guiddef.IID iidFileDialog = IID_IFileDialog();

	@NativeFunction
	private native static Guiddef.IID IID_IShellItem();

	/**
	 * Passed as the requested interface to SHCreateItemFromIDList in IShellItem.create.
	 */
	static Guiddef.IID iidShellItem = IID_IShellItem();

	/**
	 * For the natives below, out-parameters are PPointer, LongPointer or IntPointer holders that
	 * the calling wrapper allocates and frees in a finally block.
	 */
	private static native int SHCreateItemFromIDList(@NativeAlias(name = "PCIDLIST_ABSOLUTE") Pointer<Shlobj.ITEMIDLIST> pidl, @NativeAlias(name = "REFIID") Pointer<Guiddef.IID> riid, PPointer<?> ppv);

	private static native int SHAssocEnumHandlers(@NativeAlias(name = "PCWSTR") String pszExtra, @NativeAlias(name = "ASSOC_FILTER") int afFilter, @NativeAlias(name = "IEnumAssocHandlers**") PPointer<IEnumAssocHandlers> ppEnumHandler);

	private static native int IEnumAssocHandlers_Next(Pointer<IEnumAssocHandlers> ptr, @NativeAlias(name = "ULONG") long celt, @NativeAlias(name = "IAssocHandler**") PPointer<IAssocHandler> rgelt, @NativeAlias(name = "ULONG*") LongPointer pceltFetched);

	private static native int IAssocHandler_GetUIName(Pointer<IAssocHandler> self, @NativeAlias(name = "LPWSTR*") PPointer<Byte> ppsz);

	/**
	 * Returns the raw HRESULT, and IsRecommended turns it into a boolean.
	 */
	private static native int IAssocHandler_IsRecommended(Pointer<IAssocHandler> self);

	private static native int IAssocHandler_Invoke(Pointer<IAssocHandler> self, Pointer<IDataObject> pdo);

	private static native int IAssocHandler_CreateInvoker(Pointer<IAssocHandler> self, Pointer<IDataObject> pdo, PPointer<IAssocHandlerInvoker> ppInvoker);

	private static native int IAssocHandlerInvoker_Invoke(Pointer<IAssocHandlerInvoker> self);

	private static native int IAssocHandlerInvoker_SupportsSelection(Pointer<IAssocHandlerInvoker> self);

	private static native int IFileDialog_GetOptions(Pointer<IFileDialog> self, @NativeAlias(name = "FILEOPENDIALOGOPTIONS*") IntPointer pfos);

	private static native int IFileDialog_SetFolder(Pointer<IFileDialog> self, Pointer<IShellItem> psi);

	private static native int IFileDialog_SetOptions(Pointer<IFileDialog> self, @NativeAlias(name = "FILEOPENDIALOGOPTIONS") int fos);

	private static native int IFileDialog_SetTitle(Pointer<IFileDialog> self, @NativeAlias(name = "LPCWSTR") String pszTitle);

	private static native int IModalWindow_Show(Pointer<IFileDialog> self, @NativeAlias(name = "HWND") Pointer<?> hwndOwner);

	private static native int IFileDialog_GetResult(Pointer<IFileDialog> self, @NativeAlias(name = "IShellItem**") PPointer<IShellItem> ppsi);

	private static native int IShellItem_GetDisplayName(Pointer<IShellItem> self, SIGDN sigdnName, @NativeAlias(name = "HWND*") PPointer<Byte> ppszName);

	@PlatformTarget(name = "Shobjidl.h")
	public static enum ASSOC_FILTER implements IntEnum<ASSOC_FILTER> {
		/**
		 * Numeric values come from the native value(), not from the ordinal, so the declaration
		 * order carries no meaning; fromValue maps back through JNI.enumFromValue over values().
		 */
		ASSOC_FILTER_NONE, ASSOC_FILTER_RECOMMENDED;

		@Override
		public native int value();

		public static ASSOC_FILTER fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static class IDataObject extends Unknwn.IUnknown<IDataObject> {

		protected IDataObject(long peer) {
			super(peer);
		}

		/**
		 * Convenience form for one path, using a one-element list.
		 */
		public static IDataObject create(String path) {
			return create(Lists.newArrayList(path));
		}

		/**
		 * Converts each path into an item ID list and packs the valid ones at the front of
		 * itemsRef. The array and its count are then passed to CIDLData_CreateFromIDArray. For
		 * example, with three paths where the second gives null, size ends at 2, slot 0 holds the
		 * first path and slot 1 the third. With an empty list, size stays 0. The returned object
		 * belongs to the caller, as in invoke(String), which releases it with SafeRelease.
		 */
		public static IDataObject create(List<String> list) {
			PPointer<IDataObject> dataObjectRef = PPointer.allocate(IDataObject.class);
			PPointer<Shlobj.ITEMIDLIST> itemsRef = PPointer.allocateArray(list.size(), Shlobj.ITEMIDLIST.class);
			Pointer<Shlobj.ITEMIDLIST> idsRef = STDLib.resolveLibraryPaths(Shlobj.ITEMIDLIST.class);
			int size = 0;
			try {
				for (int i = 0; i < list.size(); i++) {
					Shlobj.ITEMIDLIST pathIdList = Shlobj.ITEMIDLIST.create(Paths.get(list.get(i)));
					if (pathIdList != null) {
						// keep the array compact so the first size entries are the valid ones
						itemsRef.setPointerAt(size, pathIdList.ptr);
						size++;
					}
				}

				// If the HRESULT is rejected, requireOneOf throws, and the finally block below
				// still runs.
				HResultException.requireOneOf(Shlobj.CIDLData_CreateFromIDArray(idsRef, size, itemsRef, dataObjectRef));

				return dataObjectRef.getPointer().get();
			} finally {
				// Only the first size slots were filled, so freeing stops there. This happens
				// whether creation succeeded or threw.
				for (int i = 0; i < size; i++) {
					Shlobj.freeItemIdPointer(itemsRef.getPointerAt(i));
				}
				STDLib.release(itemsRef);
				STDLib.release(dataObjectRef);
				STDLib.release(idsRef);
			}
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static class IEnumAssocHandlers extends Unknwn.IUnknown<IEnumAssocHandlers> implements Iterable<IAssocHandler> {

		protected IEnumAssocHandlers(long peer) {
			super(peer);
		}

		/**
		 * Asks the shell for the handlers registered for pszExtra, filtered by afFilter. The
		 * returned enumerator is owned by the caller.
		 */
		public static IEnumAssocHandlers Create(String pszExtra, ASSOC_FILTER afFilter) {
			PPointer<IEnumAssocHandlers> ppEnumHandlers = PPointer.allocate(IEnumAssocHandlers.class);
			try {
				HResultException.requireOneOf(Shobjidl.SHAssocEnumHandlers(pszExtra, afFilter.value(), ppEnumHandlers));
				return ppEnumHandlers.getPointer().get();
			} finally {
				STDLib.release(ppEnumHandlers);
			}
		}

		@Override
		public Iterator<IAssocHandler> iterator() {
			// Guava calls computeNext lazily, one element per hasNext or next. Each call asks Next
			// for a single handler (celt 1). The iterator reads the shared native enumerator ptr
			// and never resets it.
			return new AbstractIterator<Shobjidl.IAssocHandler>() {

				@Override
				protected IAssocHandler computeNext() {
					PPointer<IAssocHandler> rgelt = PPointer.allocate(IAssocHandler.class);
					LongPointer fetched = LongPointer.allocate();
					try {
						// Iteration ends on a negative (failed) HRESULT or when nothing was
						// fetched. For example, with two handlers, the third call fetches 0, so
						// endOfData is called and the null return is ignored by AbstractIterator.
						if (IEnumAssocHandlers_Next(ptr, 1, rgelt, fetched) >= 0 && fetched.getBoxedValue() > 0) {
							return rgelt.getPointer().get();
						}
						endOfData();
						return null;
					} finally {
						// The holders are freed on every call, including the final one. The
						// handler wrapper already read from rgelt is returned to the caller, who
						// is responsible for releasing it.
						STDLib.free(rgelt);
						STDLib.free(fetched);
					}
				}
			};
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static class IAssocHandler extends Unknwn.IUnknown<IAssocHandler> {
		protected IAssocHandler(long peer) {
			super(peer);
		}

		public String GetUIName() {
			PPointer<Byte> ppszUIName = PPointer.allocate(Byte.class);
			try {
				HResultException.requireOneOf(Shobjidl.IAssocHandler_GetUIName(ptr, ppszUIName));

				// The shell writes a pointer to a wide string into the holder. It is read as
				// UTF-16 with a limit of 500, and only the holder itself is freed here.
				return ppszUIName.getPointer().asBytePointer().readUtf16(500);
			} finally {
				STDLib.free(ppszUIName);
			}
		}

		public boolean IsRecommended() {
			// Only an HRESULT of zero (S_OK) counts as recommended. S_FALSE and any failure code
			// both give false, without throwing.
			return Shobjidl.IAssocHandler_IsRecommended(ptr) == 0;
		}

		public void invoke(Pointer<IDataObject> pdo) {
			HResultException.requireOneOf(Shobjidl.IAssocHandler_Invoke(ptr, pdo));
		}

		/**
		 * Builds a temporary one-path data object and releases it after the invocation, even when
		 * invoke throws.
		 */
		public void invoke(String path) {
			IDataObject dataObject = IDataObject.create(path);
			try {
				invoke(dataObject.ptr);
			} finally {
				SafeRelease(dataObject);
			}
		}

		/**
		 * The caller keeps ownership of pdo and receives ownership of the returned invoker.
		 */
		public IAssocHandlerInvoker CreateInvoker(IDataObject pdo) {
			PPointer<IAssocHandlerInvoker> pInvoker = PPointer.allocate(IAssocHandlerInvoker.class);
			try {
				HResultException.requireOneOf(Shobjidl.IAssocHandler_CreateInvoker(ptr, pdo.ptr, pInvoker));
				return pInvoker.getPointer().get();
			} finally {
				STDLib.free(pInvoker);
			}
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static class IAssocHandlerInvoker extends Unknwn.IUnknown<IAssocHandlerInvoker> {
		protected IAssocHandlerInvoker(long peer) {
			super(peer);
		}

		public void Invoke() {
			HResultException.requireOneOf(Shobjidl.IAssocHandlerInvoker_Invoke(ptr));
		}

		public boolean SupportsSelection() {
			// As with IsRecommended, any nonzero HRESULT maps to false rather than an exception.
			return Shobjidl.IAssocHandlerInvoker_SupportsSelection(ptr) == 0;
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static enum FILEOPENDIALOGOPTIONS implements IntEnum<FILEOPENDIALOGOPTIONS> {
		/**
		 * These are bit flags. GetOptions and SetOptions work on the raw int, so callers combine
		 * value() results with | before passing them.
		 */
		FOS_OVERWRITEPROMPT, FOS_STRICTFILETYPES, FOS_NOCHANGEDIR, FOS_PICKFOLDERS, FOS_FORCEFILESYSTEM, FOS_ALLNONSTORAGEITEMS, FOS_NOVALIDATE, FOS_ALLOWMULTISELECT, FOS_PATHMUSTEXIST, FOS_FILEMUSTEXIST, FOS_CREATEPROMPT, FOS_SHAREAWARE, FOS_NOREADONLYRETURN, FOS_NOTESTFILECREATE, FOS_HIDEMRUPLACES, FOS_HIDEPINNEDPLACES, FOS_NODEREFERENCELINKS, FOS_DONTADDTORECENT, FOS_FORCESHOWHIDDEN, FOS_DEFAULTNOMINIMODE, FOS_FORCEPREVIEWPANEON;

		@Override
		public native int value();

		public static FILEOPENDIALOGOPTIONS fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static class IFileDialog extends Unknwn.IUnknown<IFileDialog> {

		/**
		 * Passed to requireOneOf in Show as an extra accepted code, so a cancelled dialog does not
		 * raise an exception.
		 */
		private static final int HRESULT_CANCELLED = 0x800704C7;

		protected IFileDialog(long peer) {
			super(peer);
		}

		public int GetOptions() {
			IntPointer pfos = IntPointer.allocate();
			try {
				HResultException.requireOneOf(Shobjidl.IFileDialog_GetOptions(ptr, pfos));

				return pfos.getInt();
			} finally {
				STDLib.release(pfos);
			}
		}

		public void SetFolder(Pointer<IShellItem> psi) {
			HResultException.requireOneOf(Shobjidl.IFileDialog_SetFolder(ptr, psi));
		}

		/**
		 * A null path makes no native call, so the dialog keeps its current folder. The temporary
		 * shell item is released after use, even if SetFolder throws.
		 */
		public void SetFolder(Path psiPath) {
			if (psiPath != null) {
				IShellItem item = IShellItem.create(psiPath);
				try {
					SetFolder(item.ptr);
				} finally {
					SafeRelease(item);
				}
			}
		}

		public void SetOptions(int fos) {
			HResultException.requireOneOf(Shobjidl.IFileDialog_SetOptions(ptr, fos));
		}

		public void SetTitle(String pszTitle) {
			HResultException.requireOneOf(Shobjidl.IFileDialog_SetTitle(ptr, pszTitle));
		}

		public boolean Show(Pointer<?> hwndOwner) {
			// Returns true only for sOk. The accepted cancel code passes requireOneOf but differs
			// from sOk, so it yields false. getResult is meant to follow a Show that returned
			// true.
			return HResultException.requireOneOf(Shobjidl.IModalWindow_Show(ptr, hwndOwner), HRESULT_CANCELLED) == WinError.sOk;
		}

		public IShellItem getResult() {
			PPointer<IShellItem> ppsi = PPointer.allocate(IShellItem.class);
			try {
				HResultException.requireOneOf(Shobjidl.IFileDialog_GetResult(ptr, ppsi));
				return ppsi.getPointer().get();
			} finally {
				STDLib.free(ppsi);
			}
		}

		/**
		 * Uses SIGDN_FILESYSPATH, so a result with no file-system path makes GetDisplayName throw.
		 * If getResult throws, item stays null, which SafeRelease accepts.
		 */
		public Path getResultAsPath() {
			IShellItem item = null;
			try {
				item = getResult();
				return Paths.get(item.GetDisplayName(SIGDN.SIGDN_FILESYSPATH));
			} finally {
				SafeRelease(item);
			}
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static class IShellItem extends Unknwn.IUnknown<IShellItem> {

		protected IShellItem(long peer) {
			super(peer);
		}

		/**
		 * Builds an item ID list for the path and asks SHCreateItemFromIDList for the IShellItem
		 * interface. The ID list is freed in finally, and the caller owns the returned item.
		 */
		public static IShellItem create(Path path) {
			Shlobj.ITEMIDLIST pathIdList = Shlobj.ITEMIDLIST.create(path);
			PPointer<IShellItem> ppv = PPointer.allocate(IShellItem.class);
			try {
				HResultException.requireOneOf(SHCreateItemFromIDList(pathIdList.ptr, iidShellItem.ptr, ppv));
				return ppv.getPointer().get();
			} finally {
				STDLib.release(ppv);
				Shlobj.freeItemIdList(pathIdList);
			}
		}

		public String GetDisplayName(SIGDN sigdnName) {
			PPointer<Byte> ppszName = PPointer.allocate(Byte.class);
			try {
				HResultException.requireOneOf(Shobjidl.IShellItem_GetDisplayName(ptr, sigdnName, ppszName));
				// The name is read as UTF-16, capped at Winbase.MAX_PATH_LENGTH.
				return ppszName.getPointer().asBytePointer().readUtf16(Winbase.MAX_PATH_LENGTH);
			} finally {
				STDLib.release(ppszName);
			}
		}
	}

	@PlatformTarget(name = "Shobjidl.h")
	public static enum SIGDN implements IntEnum<SIGDN> {
		SIGDN_NORMALDISPLAY, SIGDN_PARENTRELATIVEPARSING, SIGDN_DESKTOPABSOLUTEPARSING, SIGDN_PARENTRELATIVEEDITING, SIGDN_DESKTOPABSOLUTEEDITING, SIGDN_FILESYSPATH, SIGDN_URL, SIGDN_PARENTRELATIVEFORADDRESSBAR, SIGDN_PARENTRELATIVE;

		@Override
		public native int value();

		public static SIGDN fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}
}
