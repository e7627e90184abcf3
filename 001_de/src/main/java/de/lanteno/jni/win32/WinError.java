/*
 * Status codes read from native code once, when the class loads, into public static int fields.
 * Shobjidl compares call results against sOk to tell success from other outcomes, such as S_FALSE.
 * These fields are not final, so any code that assigns to one changes the value every later
 * comparison sees.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Header;
import de.lanteno.jni.Library;

@Header(file = "Windows.h")
public class WinError extends Library {
	
	@Constant
	private static native int NO_ERROR();
	
	public static int noError = NO_ERROR();
	@Constant
	private static native int ERROR_BAD_DEVICE();
	
	public static int errorBadDevice = ERROR_BAD_DEVICE();
	@Constant
	private static native int ERROR_NOT_CONNECTED();
	
	public static int errorNotConnected = ERROR_NOT_CONNECTED();
	@Constant
	private static native int ERROR_CONNECTION_UNAVAIL();
	
	public static int errorConnectionUnavail = ERROR_CONNECTION_UNAVAIL();
	@Constant
	private static native int ERROR_NO_NETWORK();
	
	public static int errorNoNetwork = ERROR_NO_NETWORK();
	@Constant
	private static native int ERROR_NO_NET_OR_BAD_PATH();
	
	public static int errorNoNetOrBadPath = ERROR_NO_NET_OR_BAD_PATH();
	@Constant
	private static native int S_OK();
	
	/**
	 * The value that IsRecommended, SupportsSelection and Show compare against to return true.
	 */
	public static int sOk = S_OK();
	@Constant
	private static native int S_FALSE();
	
	public static int sFalse = S_FALSE();
	@Constant
	private static native int INPLACE_S_TRUNCATED();
	
	public static int inplaceSTruncated = INPLACE_S_TRUNCATED();
}
