/*
 * Exposes the native RPC authentication-level and impersonation-level constants as Java int
 * fields, each read once through a native call when the class is initialized. Callers read the
 * public fields rather than the private native getters.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;

@Include(header = "Wbemidl.h")
public class Rpcdce extends Library {
	
	/**
	 * Authentication levels, from default through none, connect, call, packet, integrity and
	 * privacy; each field copies its native constant at class load.
	 */
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_DEFAULT();
	public static int authnLevelDefault = RPC_C_AUTHN_LEVEL_DEFAULT();

	@Constant
	private static native int RPC_C_AUTHN_LEVEL_NONE();
	public static int authnLevelNone = RPC_C_AUTHN_LEVEL_NONE();

	@Constant
	private static native int RPC_C_AUTHN_LEVEL_CONNECT();
	public static int authnLevelConnect = RPC_C_AUTHN_LEVEL_CONNECT();

	@Constant
	private static native int RPC_C_AUTHN_LEVEL_CALL();
	public static int authnLevelCall = RPC_C_AUTHN_LEVEL_CALL();

	@Constant
	private static native int RPC_C_AUTHN_LEVEL_PKT();
	public static int authnLevelPkt = RPC_C_AUTHN_LEVEL_PKT();

	@Constant
	private static native int RPC_C_AUTHN_LEVEL_PKT_INTEGRITY();
	public static int authnLevelPktIntegrity = RPC_C_AUTHN_LEVEL_PKT_INTEGRITY();

	@Constant
	private static native int RPC_C_AUTHN_LEVEL_PKT_PRIVACY();
	public static int authnLevelPktPrivacy = RPC_C_AUTHN_LEVEL_PKT_PRIVACY();	
	

	/**
	 * Impersonation levels, default through delegate, loaded the same way; these fields are not
	 * final, so any code can reassign them after initialization.
	 */
	@Constant
	private static native int RPC_C_IMP_LEVEL_DEFAULT();
	public static int impLevelDefault = RPC_C_IMP_LEVEL_DEFAULT();

	@Constant
	private static native int RPC_C_IMP_LEVEL_ANONYMOUS();
	public static int impLevelAnonymous = RPC_C_IMP_LEVEL_ANONYMOUS();

	@Constant
	private static native int RPC_C_IMP_LEVEL_IDENTIFY();
	public static int impLevelIdentify = RPC_C_IMP_LEVEL_IDENTIFY();

	@Constant
	private static native int RPC_C_IMP_LEVEL_IMPERSONATE();
	public static int impLevelImpersonate = RPC_C_IMP_LEVEL_IMPERSONATE();

	@Constant
	private static native int RPC_C_IMP_LEVEL_DELEGATE(); 
	public static int impLevelDelegate = RPC_C_IMP_LEVEL_DELEGATE();
}
