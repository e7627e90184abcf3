package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Shell item identifier lists and the calls that build, split, free and open them. Lists from
 * create and ILCloneChild are owned by the caller and must go back through freeItemIdList or
 * ILFree.
 */
@Include("Shlobj.h")
public class Shlobj extends Library {
	@Include("Shlobj.h")
	public static class ITEMIDLIST extends Struct<ITEMIDLIST> {
		protected ITEMIDLIST(long peer) {
			super(peer);
		}

		/**
		 * Parses an existing path into an absolute item identifier list. A missing path raises
		 * IllegalArgumentException before any native call. The caller owns the returned list.
		 */
		public static ITEMIDLIST create(Path path) {
			Preconditions.checkArgument(Files.exists(path), path + " does not exist!");

			PPointer<de.lanteno.jni.win32.Shlobj.ITEMIDLIST> idl = PPointer.allocate(ITEMIDLIST.class);

			try {
				Shlobj.SHParseDisplayName(
						path.toString(),
						null,
						idl,
						0,
						null);

				Pointer<ITEMIDLIST> ptr = idl.getTarget();
				
				// An empty slot means no list was produced, so null is returned.
				return ptr != null ?  ptr.get() : null;
			} finally {
				// Only the slot is released here. The list it pointed to now belongs to the
				// caller.
				STDLib.release(idl);
			}
		}
		
		public static final long SIZEOF = SIZEOF();
		@SizeOf
		private native static long SIZEOF();
	}

	/**
	 * This function converts an ANSI path name to an item identifier list. It is
	 * equivalent to passing that path to SHParseDisplayName.
	 */
	public static native
		@CType("PIDLIST_ABSOLUTE")
	Pointer<ITEMIDLIST> ILCreateFromPath(String pszPath);

	/**
	 * This function clones a child ID list fragment from a fully qualified ID list.
	 */
	public static native
		@CType("PCUITEMID_CHILD")
	Pointer<ITEMIDLIST> ILCloneChild(
			@CType("PCUITEMID_CHILD")
			Pointer<ITEMIDLIST> pidl);

	/**
	 * This function finds the last ID in an ID list.
	 */
	public static native
		@CType("PUITEMID_CHILD")
	Pointer<ITEMIDLIST> ILFindLastID(
			@CType("PCUIDLIST_RELATIVE")
			Pointer<ITEMIDLIST> pidlRel);

	/**
	 * This function removes the last ID from an ID list.
	 */
	public static native int ILRemoveLastID(
			@CType("PUIDLIST_RELATIVE")
			Pointer<ITEMIDLIST> pidlRel);

	/**
	 * Frees a PIDL based on the task allocator.
	 */
	public static native void ILFree(Pointer<ITEMIDLIST> pidl);

	// Frees the list if present; always returns null
	public static ITEMIDLIST freeItemIdList(ITEMIDLIST pidl) {
		if (pidl != null) {
			freeItemIdPointer(pidl.ptr);
		}
		
		// Returning null lets a caller clear its reference in the same statement, as in pidl =
		// freeItemIdList(pidl).
		return null;
	}
	
	// Frees the pointer if it is set; always returns null
	public static Pointer<ITEMIDLIST> freeItemIdPointer(Pointer<ITEMIDLIST> ptr) {
		if (ptr != null && ptr.getPeer() != 0) {
			ILFree(ptr);
		}
		
		return null;
	}
	
	/**
	 * The new absolute list is written into ppidl, and the caller frees it.
	 */
	public static native int SHParseDisplayName(
			
			// Java strings are Unicode already
			//In
			@CType("LPCWSTR")
			String pszName,
			
			//In, Optional
			@CType("IBindCtx*")
			Pointer<?> pbc,
			
			//Out
			@CType("PIDLIST_ABSOLUTE*")
			PPointer<ITEMIDLIST> ppidl,
			
			@CType("SFGAOF")
			int sfgaoIn,
			
			//Out, Optional
			@CType("SFGAOF*")
			IntPointer psfgaoOut);
	
	public static native int SHGetPathFromIDList(
			@CType("PCIDLIST_ABSOLUTE")
			Pointer<ITEMIDLIST> pidl,
			
			@CType("LPTSTR")
			BytePointer pszPath);
	
	public static native int SHCreateDataObject(
			
			@CType("PCUIDLIST_RELATIVE")
			Pointer<ITEMIDLIST> pidlFolder,
			
			@CType("UINT")
			int cidl, 
			
			@CType("PCUITEMID_CHILD_ARRAY")
			PPointer<ITEMIDLIST>  apidl,
			
			@CType("IDataObject*")
			Pointer<?> pdtInner,
			
			@CType("REFIID")
			Pointer<de.lanteno.jni.win32.Guiddef.IID>  riid, 
			
			PPointer<?> ppv);
			
	public static native int CIDLData_CreateFromIDArray(
			
			@CType("PCIDLIST_ABSOLUTE")
			Pointer<ITEMIDLIST> pidlFolder,
			
			@CType("UINT")
			int cidl, 
			
			@CType("PCUIDLIST_RELATIVE_ARRAY")
			PPointer<ITEMIDLIST>  apidl,
			
			PPointer<?> ppdtobj);
	
	public static native int SHOpenFolderAndSelectItems(
			@CType("PCIDLIST_ABSOLUTE")
			Pointer<ITEMIDLIST> pidlFolder,
			
			@CType("UINT")
			int cidl, 
			
			@CType("PCUITEMID_CHILD_ARRAY")
			PPointer<ITEMIDLIST>  apidl, 
			
			int dwFlags);
	
	/**
	 * Opens the folder containing the given file with the file selected.
	 */
	public static void findFrameworkExecutable(String exe) {
		// These start as null so the finally block frees only what was actually created.
		ITEMIDLIST folderIdList = null, 
				execuableIdList = null;
		
		PPointer<ITEMIDLIST> itemIdListArray = null;
		
		try {
			folderIdList = ITEMIDLIST.create(Paths.get(exe));
			
			// The last ID is cloned before it is removed, because ILRemoveLastID shortens the
			// folder list in place. The clone must outlive that change.
			execuableIdList = ILCloneChild(ILFindLastID(folderIdList.ptr)).get();
			// From here on, folderIdList names the parent folder and the clone names the item to
			// select.
			ILRemoveLastID(folderIdList.ptr);
			
			// A one-element array holding the child ID, matching the count of 1 passed below.
			itemIdListArray = PPointer.allocate(ITEMIDLIST.class);
			itemIdListArray.setTarget(execuableIdList.ptr);
			
			SHOpenFolderAndSelectItems(folderIdList.ptr, 1, itemIdListArray, 0);
		} finally {
			// Both lists are freed even if a step throws. freeItemIdList skips any that were never
			// created.
			freeItemIdList(folderIdList);
			freeItemIdList(execuableIdList);
			
			STDLib.release(itemIdListArray);
		}
	}
}
