package de.lanteno.jni.win32;

import de.lanteno.jni.Callback;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;

/**
 * Java side of a window procedure. Messages arrive through WindowProc, and its return value is
 * passed back as an LRESULT.
 */
@Callback
public interface WNDCLASSEX$WindowProc {
	
	@NativeType(name = "LRESULT")
	long WindowProc(@NativeType(name = "UINT") Pointer<?> hWnd,
	                @NativeType(name = "UINT") short msg,
	                @NativeType(name = "WPARAM") Pointer<?> wParam,
	                @NativeType(name = "LPARAM") Pointer<?> lParam);
	
	public static Pointer<?> getWindowProc() {
		return WNDCLASSEX.getWindowProc0();
	}
	
	/**
	 * Keeps windowProc alive through a global reference; see WNDCLASSEX.createGlobalRef0.
	 */
	public static Pointer<?> createGlobalRef(WNDCLASSEX$WindowProc windowProc) {
		return WNDCLASSEX.createGlobalRef0(windowProc);
	}
}
