/*
 * Binds Windows shell functions that build, split and free item ID lists (PIDLs) and open Explorer
 * windows. ITEMIDLIST.create turns an existing file path into an absolute PIDL; selectItemInFolder
 * splits that PIDL into a parent folder and a cloned last child and passes both to
 * SHOpenFolderAndSelectItems. PIDLs obtained here are native memory released through ILFree via
 * the free helpers, while pointer slots come from STDLib and go back through STDLib.free.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.nio.file.Paths;
import com.google.common.base.Preconditions;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import java.nio.file.Files;
import java.nio.file.Path;

@Include(header = "Shlobj.h")
public class Shlobj extends Library {

	@NativeType(name = "PIDLIST_ABSOLUTE")
	public static native Pointer<ITEMIDLIST> ILCreateFromPath(String path);

	@NativeType(name = "PCUITEMID_CHILD")
	public static native Pointer<ITEMIDLIST> ILCloneChild(
			@NativeType(name = "PCUITEMID_CHILD") Pointer<ITEMIDLIST> pidlSrc);

	@NativeType(name = "PUITEMID_CHILD")
	public static native Pointer<ITEMIDLIST> ILFindLastID(@NativeType(name = "PCUIDLIST_RELATIVE") Pointer<ITEMIDLIST> pidl);

	public static native int ILRemoveLastID(@NativeType(name = "PUIDLIST_RELATIVE")  Pointer<ITEMIDLIST> pidl);
	
	public static native void ILFree(Pointer<ITEMIDLIST> pidl);

	/**
	 * Releases the wrapped PIDL if the list is non-null and always returns null, so callers can
	 * write list = freeItemIdList(list) to drop the reference.
	 */
	public static ITEMIDLIST freeItemIdList(ITEMIDLIST itemIdList) {
		if (itemIdList != null) {
			freeItemIdPointer(itemIdList.ptr);
		}
		return null;
	}

	/**
	 * Skips both a null wrapper and a zero peer before calling ILFree, then returns null for the
	 * same reassignment pattern.
	 */
	public static Pointer<ITEMIDLIST> freeItemIdPointer(Pointer<ITEMIDLIST> pidl) {
		if (pidl != null && pidl.getPeer() != 0L) {
			ILFree(pidl);
		}
		return null;
	}
	
	public static native int SHParseDisplayName(
			@NativeType(name = "LPCWSTR") String pszName, 
			@NativeType(name = "IBindCtx*") Pointer<?> pbc,
			@NativeType(name = "PIDLIST_ABSOLUTE*") PPointer<ITEMIDLIST> ppidl,
			@NativeType(name = "SFGAOF") int sfgaofIn,
			@NativeType(name = "SFGAOF*") IntPointer psfgaofOut);

	public static native int SHGetPathFromIDList(
			@NativeType(name = "PCIDLIST_ABSOLUTE") Pointer<ITEMIDLIST> pidl,
			@NativeType(name = "LPTSTR") BytePointer pszPath);
	
	public static native int SHCreateDataObject(
			@NativeType(name = "PCUIDLIST_RELATIVE") Pointer<ITEMIDLIST> pidlFolder,
			@NativeType(name = "UINT") int cidl, 
			@NativeType(name = "PCUITEMID_CHILD_ARRAY") PPointer<ITEMIDLIST> apidl,
			@NativeType(name = "IDataObject*") Pointer<?> pdtInner, 
			@NativeType(name = "REFIID") Pointer<Guiddef.IID> riid, 
			PPointer<?> ppv);
	
	public static native int CIDLData_CreateFromIDArray(
			@NativeType(name = "PCIDLIST_ABSOLUTE") Pointer<ITEMIDLIST> pidlFolder, 
			@NativeType(name = "UINT") int cidl, 
			@NativeType(name = "PCUIDLIST_RELATIVE_ARRAY") PPointer<ITEMIDLIST> apidl, 
			PPointer<?> ppdtobj);
	
	public static native int SHOpenFolderAndSelectItems(
			@NativeType(name = "PCIDLIST_ABSOLUTE") Pointer<ITEMIDLIST> pidlFolder, 
			@NativeType(name = "UINT") int cidl, 
			@NativeType(name = "PCUITEMID_CHILD_ARRAY") PPointer<ITEMIDLIST> apidl, 
			int dwFlags);

	/**
	 * Opens the folder containing filename with that item selected; all three native resources
	 * start null so the finally block can release whichever were allocated.
	 */
	public static void selectItemInFolder(String filename) {
		ITEMIDLIST targetItem = null;
		ITEMIDLIST child = null;
		PPointer<ITEMIDLIST> pidlArray = null;
		try {

			targetItem = ITEMIDLIST.create(Paths.get(filename));

			// split the absolute id list into the parent folder and a copy of the last child
			child = ILCloneChild(ILFindLastID(targetItem.ptr)).get();
			// Must follow the clone: ILRemoveLastID truncates targetItem in place, leaving the
			// parent folder, while child keeps its own copy of the removed entry.
			ILRemoveLastID(targetItem.ptr);

			// A one-element array of child pointers, matching the count of 1 passed below.
			pidlArray = PPointer.allocate(ITEMIDLIST.class);
			pidlArray.setPointer(child.ptr);

			SHOpenFolderAndSelectItems(targetItem.ptr, 1, pidlArray, 0);
		} finally {
			freeItemIdList(targetItem);
			freeItemIdList(child);
			STDLib.free(pidlArray);
		}
	}

    @Include(header = "Shlobj.h")
    public static class ITEMIDLIST extends Struct<ITEMIDLIST> {
    	protected ITEMIDLIST(long peer) {
    		super(peer);
    	}

    	@SizeOf
    	private static native long SIZEOF();

    	public static final long SIZEOF = SIZEOF();

    	public static ITEMIDLIST create(Path path) {
    		Preconditions.checkArgument(Files.exists(path), path + " does not exist!");
    		// A one-slot pointer buffer that SHParseDisplayName fills with the new PIDL; only the
    		// slot is freed here, and the PIDL itself belongs to the returned struct.
    		PPointer<ITEMIDLIST> pidl = PPointer.allocate(ITEMIDLIST.class);
    		try {
    			Shlobj.SHParseDisplayName(path.toString(), null, pidl, 0, null);
    			Pointer<ITEMIDLIST> p = pidl.getPointer();
    			return p != null ? p.get() : null;
    		} finally {
    			STDLib.free(pidl);
    		}
    	}
    }
}
