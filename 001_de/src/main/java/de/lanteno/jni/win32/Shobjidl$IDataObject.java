package de.lanteno.jni.win32;

import com.google.common.collect.Lists;

import de.lanteno.jni.Header;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.nio.file.Paths;
import java.util.List;

@Header(file = "Shobjidl.h")
public class Shobjidl$IDataObject extends Unknwn.IUnknown<Shobjidl$IDataObject> {
	
	protected Shobjidl$IDataObject(long peer) {
		super(peer);
	}
	
	public static Shobjidl$IDataObject create(String fileName) {
		return create(Lists.newArrayList(fileName));
	}
	
	/**
	 * Paths that Shlobj.ITEMIDLIST.create turns into null are skipped. An empty list, or one with
	 * no resolvable path, passes cidl 0.
	 */
	public static Shobjidl$IDataObject create(List<String> fileNames) {
		PPointer<Shobjidl$IDataObject> pdtobj = PPointer.allocate(Shobjidl$IDataObject.class);
		int cidl = 0;
		PPointer<Shlobj.ITEMIDLIST> apidl = PPointer.allocateArray(fileNames.size(), Shlobj.ITEMIDLIST.class);
		Pointer<Shlobj.ITEMIDLIST> pidlFolder = STDLib.allocate(Shlobj.ITEMIDLIST.class);
		try {
			for (int i = 0; i < fileNames.size(); i++) {
				Shlobj.ITEMIDLIST itemIdList = Shlobj.ITEMIDLIST.create(Paths.get(fileNames.get(i)));
				if (itemIdList != null) {
					// keep the array compact so that the first cidl entries are the valid ones
					apidl.setElement(cidl, itemIdList.ptr);
					// For example, three names with the second one unresolvable fill slots 0 and
					// 1, so cidl ends at 2.
					cidl++;
				}
			}
			int status = Shlobj.CIDLData_CreateFromIDArray(pidlFolder, cidl, apidl, pdtobj);
			HResultException.checkAllowed(status);
			return pdtobj.getPointer().get();
		} finally {
			// Only the first cidl slots were filled, so only those are freed. This runs whether or
			// not the creation succeeded.
			for (int i = 0; i < cidl; i++) {
				Shlobj.freeItemIdPointer(apidl.getElement(i));
			}
			STDLib.free(apidl);
			STDLib.free(pdtobj);
			STDLib.free(pidlFolder);
		}
	}
}
