/*
 * Java view of the Windows message struct: each field has a native getter and setter pair that
 * reads or writes the struct at the peer address, and SIZEOF holds its native byte size.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include("Windows.h")
public class MSG extends Struct<MSG> {
	protected MSG(long peer) {
		super(peer);
	}
	
	public native Pointer<?> hwnd();
	
	public native void hwnd(@CType("HWND") Pointer<?> hwnd);
	
	public native short message();
	
	public native void message(@CType("UINT") short message);
	
	public native Pointer<?> wParam();
	
	public native void wParam(@CType("WPARAM") Pointer<?> wParam);
	
	public native Pointer<?> lParam();
	
	public native void lParam(@CType("LPARAM") Pointer<?> lParam);
	
	public native int time();
	
	public native void time(@CType("DWORD") int time);
	
	public native POINT pt();
	
	public native void pt(@CType("POINT") POINT pt);
	
	/**
	 * Filled once during class initialisation by the native sizeof call, so the native library has
	 * to be loadable before MSG is first touched.
	 */
	public static final long SIZEOF = SIZEOF();
	@SizeOf
	private native static long SIZEOF();
}
