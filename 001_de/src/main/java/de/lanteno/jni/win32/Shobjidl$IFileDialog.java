package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.nio.file.Path;
import java.nio.file.Paths;

@Header(file = "Shobjidl.h")
public class Shobjidl$IFileDialog extends Unknwn.IUnknown<Shobjidl$IFileDialog> {
	
	/**
	 * This is the Win32 code 1223 in HRESULT form: 0x80070000 | 0x4C7 = 0x800704C7.
	 */
	private static final int HRESULT_CANCELLED = 0x80070000 | 1223;
	
	protected Shobjidl$IFileDialog(long peer) {
		super(peer);
	}
	
	/**
	 * Returns the FOS bit mask, for example to use in SetOptions(GetOptions() |
	 * FOS_PICKFOLDERS.value()).
	 */
	public int GetOptions() {
		IntPointer ipFlags = IntPointer.allocate();
		try {
			int status = Shobjidl.IFileDialog_GetOptions(ptr, ipFlags);
			HResultException.checkAllowed(status);
			return ipFlags.getInt();
		} finally {
			STDLib.free(ipFlags);
		}
	}
	
	public void SetFolder(Pointer<Shobjidl$IShellItem> psi) {
		int status = Shobjidl.IFileDialog_SetFolder(ptr, psi);
		HResultException.checkAllowed(status);
	}
	
	/**
	 * A null path does nothing. The temporary shell item is released after the call, even when the
	 * call fails.
	 */
	public void SetFolder(Path path) {
		if (path != null) {
			Shobjidl$IShellItem shellItem = Shobjidl$IShellItem.create(path);
			try {
				SetFolder(shellItem.ptr);
			} finally {
				SafeRelease(shellItem);
			}
		}
	}
	
	public void SetOptions(int flags) {
		int status = Shobjidl.IFileDialog_SetOptions(ptr, flags);
		HResultException.checkAllowed(status);
	}
	
	/**
	 * <p>Specifies the title to place in the title bar of the dialog. If this method is not called, the title bar will have a default value.</p>
	 *
	 * @param title The valid string.
	 */
	public void SetTitle(String title) {
		int status = Shobjidl.IFileDialog_SetTitle(ptr, title);
		HResultException.checkAllowed(status);
	}
	
	public boolean Show(Pointer<?> hWndOwner) {
		int status = Shobjidl.IModalWindow_Show(ptr, hWndOwner);
		// The cancelled status is passed as allowed, and the result is true only when it equals
		// S_OK.
		return HResultException.checkAllowed(status, HRESULT_CANCELLED) == WinError.sOk;
	}
	
	/**
	 * The caller owns the returned shell item and must release it.
	 */
	public Shobjidl$IShellItem getResult() {
		PPointer<Shobjidl$IShellItem> ppsi = PPointer.allocate(Shobjidl$IShellItem.class);
		try {
			int status = Shobjidl.IFileDialog_GetResult(ptr, ppsi);
			HResultException.checkAllowed(status);
			return ppsi.getPointer().get();
		} finally {
			STDLib.persistBack(ppsi);
		}
	}
	
	public Path getResultAsPath() {
		// Starts as null so that the SafeRelease in finally also copes with getResult throwing.
		Shobjidl$IShellItem item = null;
		try {
			item = getResult();
			return Paths.get(item.GetDisplayName(Shobjidl$SIGDN.SIGDN_FILESYSPATH));
		} finally {
			SafeRelease(item);
		}
	}
}
