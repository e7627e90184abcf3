package de.lanteno.jni.win32;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.nio.file.Files;
import java.nio.file.Path;

@Include(header = "Shlobj.h")
public class Shlobj$ITEMIDLIST extends Struct<Shlobj$ITEMIDLIST> {
	protected Shlobj$ITEMIDLIST(long peer) {
		super(peer);
	}

	@SizeOf
	private static native long SIZEOF();
	
	public static final long SIZEOF = SIZEOF();

	/**
	 * Returns an absolute ID list owned by the caller, to be released with Shlobj.freeItemIdList.
	 * A path that does not exist throws IllegalArgumentException.
	 */
	public static Shlobj$ITEMIDLIST create(Path path) {
		Preconditions.checkArgument(Files.exists(path), path + " does not exist!");
		PPointer<Shlobj$ITEMIDLIST> pidl = PPointer.allocate(Shlobj$ITEMIDLIST.class);
		try {
			Shlobj.SHParseDisplayName(path.toString(), null, pidl, 0, null);
			Pointer<Shlobj$ITEMIDLIST> p = pidl.getPointer();
			// No pointer written back means no list was parsed, so null is returned.
			return p != null ? p.get() : null;
		} finally {
			STDLib.free(pidl);
		}
	}
}
