package de.lanteno.jni.win32;

import de.lanteno.jni.Header;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

/**
 * These are flag bits, so value() results are combined with | before they go to SetOptions.
 * fromValue maps one value to one constant, which means a combined mask is not a constant.
 */
@Header(file = "Shobjidl.h")
public enum Shobjidl$FILEOPENDIALOGOPTIONS implements IntEnum<Shobjidl$FILEOPENDIALOGOPTIONS> {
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
	
	public static Shobjidl$FILEOPENDIALOGOPTIONS fromValue(int i) {
		return JNI.enumFromValue(i, values());
	}
}
