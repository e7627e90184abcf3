package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.Header;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Callback;

/**
 * Java view of the native WNDCLASSEX. Each field has a native getter and setter that work on the
 * struct at peer.
 */
@Header(file = "Windows.h")
public class WNDCLASSEX extends Struct<WNDCLASSEX> {
	
	@NativeExport
	static native Pointer<?> getWindowProc0();
	
	/**
	 * A JNI global reference keeps the callback object from being garbage collected until the
	 * reference is deleted, which a procedure called later from native code needs.
	 */
	@NativeExport
	static native Pointer<?> createGlobalRef0(WindowProc windowProc);
	
	protected WNDCLASSEX(long peer) {
		super(peer);
	}
	
	/**
	 * <p>The size, in bytes, of this structure. Set this member to sizeof(WNDCLASSEX). Be sure to set this member to ensure compatibility with future versions of Windows.</p>
	 */
	public native int cbSize();
	
	/**
	 * <p>The size, in bytes, of this structure. Set this member to sizeof(WNDCLASSEX). Be sure to set this member to ensure compatibility with future versions of Windows.</p>
	 */
	public native void cbSize(@NativeType(name = "UINT") short value);
	
	/**
	 * <p>The class style(s). This member can be any combination of the Class Styles.</p>
	 */
	public native int style();
	
	/**
	 * <p>The class style(s). This member can be any combination of the Class Styles.</p>
	 */
	public native void style(@NativeType(name = "UINT") int value);
	
	/**
	 * <p>A pointer to the window procedure. You must use the CallWindowProc function to call the window procedure. For more information, see WindowProc.</p>
	 */
	public native Pointer<?> lpfnWndProc();
	
	/**
	 * <p>A pointer to the window procedure. You must use the CallWindowProc function to call the window procedure. For more information, see WindowProc.</p>
	 */
	public native void lpfnWndProc(@NativeType(name = "WNDPROC") Pointer<?> value);
	
	/**
	 * <p>The number of extra bytes to allocate following the window-class structure. The system initializes the bytes to zero.</p>
	 */
	public native int cbClsExtra();
	
	/**
	 * <p>The number of extra bytes to allocate following the window-class structure. The system initializes the bytes to zero.</p>
	 */
	public native void cbClsExtra(int value);
	
	/**
	 * <p>The number of extra bytes to allocate following the window instance. The system initializes the bytes to zero. If an application uses WNDCLASSEX to register a dialog box created by using the CLASS directive in the resource file, it must set this member to DLGWINDOWEXTRA.</p>
	 */
	public native int cbWndExtra();
	
	/**
	 * <p>The number of extra bytes to allocate following the window instance. The system initializes the bytes to zero. If an application uses WNDCLASSEX to register a dialog box created by using the CLASS directive in the resource file, it must set this member to DLGWINDOWEXTRA.</p>
	 */
	public native void cbWndExtra(int value);
	
	/**
	 * <p>A handle to the instance that contains the window procedure for the class.</p>
	 */
	public native Pointer<?> hInstance();
	
	/**
	 * <p>A handle to the instance that contains the window procedure for the class.</p>
	 */
	public native void hInstance(@NativeType(name = "HINSTANCE") Pointer<?> value);
	
	/**
	 * <p>A handle to the class icon. This member must be a handle to an icon resource. If this member is NULL, the system provides a default icon.</p>
	 */
	public native Pointer<?> hIcon();
	
	/**
	 * <p>A handle to the class icon. This member must be a handle to an icon resource. If this member is NULL, the system provides a default icon.</p>
	 */
	public native void hIcon(@NativeType(name = "HICON") Pointer<?> value);
	
	public native Pointer<?> hCursor();
	
	public native void hCursor(@NativeType(name = "HCURSOR") Pointer<?> value);
	
	public native Pointer<?> hbrBackground();
	
	public native void hbrBackground(@NativeType(name = "HBRUSH") Pointer<?> value);
	
	/**
	 * Read back as a String from the stored pointer, while the setter takes a BytePointer.
	 */
	public native String lpszMenuName();
	
	/**
	 * The struct stores only the pointer, so the string memory must stay valid for as long as the
	 * struct is in use.
	 */
	public native void lpszMenuName(@NativeType(name = "LPCTSTR") BytePointer value);
	
	public native String lpszClassName();
	
	public native void lpszClassName(@NativeType(name = "LPCTSTR") BytePointer value);
	
	public native Pointer<?> hIconSm();
	
	public native void hIconSm(@NativeType(name = "HICON") Pointer<?> value);
	
	@SizeOf
	private static native long SIZEOF();
	
	/**
	 * The native sizeof(WNDCLASSEX), read once at class initialization. This is the value cbSize
	 * is meant to hold.
	 */
	public static final long SIZEOF = SIZEOF();

    /**
     * Java side of a window procedure. Messages arrive through WindowProc, and its return value is
     * passed back as an LRESULT.
     */
    @Callback
    public interface WindowProc {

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
    	public static Pointer<?> createGlobalRef(WindowProc windowProc) {
    		return WNDCLASSEX.createGlobalRef0(windowProc);
    	}
    }
}
