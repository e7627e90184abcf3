package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

import java.nio.file.Path;

@Header(file = "Shobjidl.h")
public class Shobjidl$IShellItem extends Unknwn.IUnknown<Shobjidl$IShellItem> {
	
	protected Shobjidl$IShellItem(long peer) {
		super(peer);
	}
	
	/**
	 * The temporary ID list is freed in every case. Only the created shell item is returned, and
	 * the caller owns it.
	 */
	public static Shobjidl$IShellItem create(Path path) {
		Shlobj.ITEMIDLIST itemIdList = Shlobj.ITEMIDLIST.create(path);
		PPointer<Shobjidl$IShellItem> ppsi = PPointer.allocate(Shobjidl$IShellItem.class);
		try {
			int status = Shobjidl.SHCreateItemFromIDList(itemIdList.ptr, Shobjidl.shellItemIid.ptr, ppsi);
			HResultException.checkAllowed(status);
			return ppsi.getPointer().get();
		} finally {
			STDLib.free(ppsi);
			Shlobj.freeItemIdList(itemIdList);
		}
	}
	
	/**
	 * The name is read up to Winbase.maxPath. SIGDN_FILESYSPATH gives a file-system path.
	 */
	public String GetDisplayName(Shobjidl$SIGDN sigdnName) {
		PPointer<Byte> ppszName = PPointer.allocate(Byte.class);
		try {
			int status = Shobjidl.IShellItem_GetDisplayName(ptr, sigdnName, ppszName);
			HResultException.checkAllowed(status);
			return ppszName.getPointer().asBytePointer().readUtf16(Winbase.maxPath);
		} finally {
			STDLib.free(ppszName);
		}
	}
}
