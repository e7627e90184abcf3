/*
 * Gives a Java view of the native window class structure. Each field has a native getter and
 * setter that work on the struct at the peer address. SIZEOF caches the native struct size once,
 * when the class initializes. The nested WindowProc interface, through its static helpers,
 * supplies a native function pointer suited to lpfnWndProc and a global reference for a Java
 * callback object.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.NativeOnly;

@PlatformTarget(name = "Windows.h")
public class WNDCLASSEX extends Struct<WNDCLASSEX> {

	@NativeBinding
	public static interface WindowProc {
		@NativeAlias(name = "LRESULT")
		public long WindowProc(
				@NativeAlias(name = "UINT") Pointer<?> hWnd,
				@NativeAlias(name = "UINT") short message,
				@NativeAlias(name = "WPARAM") Pointer<?> wParam,
				@NativeAlias(name = "LPARAM") Pointer<?> lParam);

		public static Pointer<?> getWindowProc() {
			return getWindowProc0();
		}

		/**
		 * The object passed in is handed to createGlobalRef0, which returns a native pointer for
		 * it.
		 */
		public static Pointer<?> createGlobalRef(WindowProc obj) {
			return createGlobalRef0(obj);
		}
	}

	@NativeExport
	private native static Pointer<?> getWindowProc0();

	@NativeExport
	private native static Pointer<?> createGlobalRef0(WindowProc javaCallback);

	protected WNDCLASSEX(long peer) {
		super(peer);
	}

	public native int cbSize();

	/**
	 * The setter takes a short while the getter returns int, so SIZEOF must be narrowed to short
	 * before being stored here.
	 */
	public native void cbSize(@NativeAlias(name = "UINT") short cbSize);

	public native int style();

	public native void style(@NativeAlias(name = "UINT") int style);

	public native Pointer<?> lpfnWndProc();

	public native void lpfnWndProc(@NativeAlias(name = "WNDPROC") Pointer<?> lpfnWndProc);

	public native int cbClsExtra();

	public native void cbClsExtra(int cbClsExtra);

	public native int cbWndExtra();

	public native void cbWndExtra(int cbWndExtra);

	public native Pointer<?> hInstance();

	public native void hInstance(@NativeAlias(name = "HINSTANCE") Pointer<?> hInstance);

	public native Pointer<?> hIcon();

	public native void hIcon(@NativeAlias(name = "HICON") Pointer<?> hIcon);

	public native Pointer<?> hCursor();

	public native void hCursor(@NativeAlias(name = "HCURSOR") Pointer<?> hCursor);

	public native Pointer<?> hbrBackground();

	public native void hbrBackground(@NativeAlias(name = "HBRUSH") Pointer<?> hbrBackground);

	public native String lpszMenuName();

	/**
	 * The struct holds only the string pointer, so the buffer behind lpszMenuName must stay valid
	 * for as long as the struct is used natively. The same applies to lpszClassName.
	 */
	public native void lpszMenuName(@NativeAlias(name = "LPCTSTR") BytePointer lpszMenuName);

	public native String lpszClassName();

	public native void lpszClassName(@NativeAlias(name = "LPCTSTR") BytePointer lpszClassName);

	public native Pointer<?> hIconSm();

	public native void hIconSm(@NativeAlias(name = "HICON") Pointer<?> hIconSm);


	@NativeOnly
	private native static long SIZEOF();

	/**
	 * The native size of the structure, read once. It is the usual value for cbSize.
	 */
	public final static long SIZEOF = SIZEOF();
}
