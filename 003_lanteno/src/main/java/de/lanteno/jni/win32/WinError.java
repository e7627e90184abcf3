/*
 * Exposes Windows error codes and HRESULT constants as Java ints. Each value is read from native
 * code once, when the class initializes, rather than hard-coded.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "Windows.h")
public class WinError extends Library {

	@NativeFunction
	private native static int NO_ERROR();

	public static int noError = NO_ERROR();

	@NativeFunction
	private native static int ERROR_BAD_DEVICE();

	public static int errorBadDevice = ERROR_BAD_DEVICE();

	@NativeFunction
	private native static int ERROR_NOT_CONNECTED();

	public static int errorNotConnected = ERROR_NOT_CONNECTED();

	@NativeFunction
	private native static int ERROR_CONNECTION_UNAVAIL();

	public static int errorConnectionUnavail = ERROR_CONNECTION_UNAVAIL();

	@NativeFunction
	private native static int ERROR_NO_NETWORK();

	public static int errorNoNetwork = ERROR_NO_NETWORK();

	@NativeFunction
	private native static int ERROR_NO_NET_OR_BAD_PATH();

	public static int errorNoNetOrBadPath = ERROR_NO_NET_OR_BAD_PATH();

	@NativeFunction
	private native static int S_OK();

	/**
	 * Compared against in IFileDialog.Show to tell a confirmed choice from an accepted
	 * cancellation.
	 */
	public static int sOk = S_OK();

	@NativeFunction
	private native static int S_FALSE();

	public static int sFalse = S_FALSE();


	@NativeFunction
	private native static int INPLACE_S_TRUNCATED();

	public static int inplaceSTruncated = INPLACE_S_TRUNCATED();
}
