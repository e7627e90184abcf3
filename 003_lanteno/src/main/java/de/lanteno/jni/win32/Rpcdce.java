/*
 * Exposes RPC authentication and impersonation level constants as public static ints. Each is read
 * once during static initialisation from a private native @Constant accessor. Their types fit the
 * dwAuthnLevel and dwImpLevel parameters of Objbase.initializeSecurity.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;

@Include("Wbemidl.h")
public class Rpcdce extends Library {
	
	/**
	 * Authentication levels, from default to packet privacy. Each native accessor runs while the
	 * class initialises, so first use of Rpcdce needs the native library.
	 */
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_DEFAULT();
	public static int rpcAuthnLevelDefault = RPC_C_AUTHN_LEVEL_DEFAULT();
	
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_NONE();
	public static int rpcAuthnLevelNone = RPC_C_AUTHN_LEVEL_NONE();
	
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_CONNECT();
	public static int rpcAuthnLevelConnect = RPC_C_AUTHN_LEVEL_CONNECT();
	
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_CALL();
	public static int rpcAuthnLevelCall = RPC_C_AUTHN_LEVEL_CALL();
	
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_PKT();
	public static int rpcAuthnLevelPkt = RPC_C_AUTHN_LEVEL_PKT();
	
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_PKT_INTEGRITY();
	public static int rpcAuthnLevelPktIntegrity = RPC_C_AUTHN_LEVEL_PKT_INTEGRITY();
	
	@Constant
	private static native int RPC_C_AUTHN_LEVEL_PKT_PRIVACY();
	public static int rpcAuthnLevelPktPrivacy = RPC_C_AUTHN_LEVEL_PKT_PRIVACY();
	
	/**
	 * Impersonation levels, from default to delegate, each copied into a non-final field in the
	 * same way.
	 */
	@Constant
	private static native int RPC_C_IMP_LEVEL_DEFAULT();
	public static int rpcImpLevelDefault = RPC_C_IMP_LEVEL_DEFAULT();
	
	@Constant
	private static native int RPC_C_IMP_LEVEL_ANONYMOUS();
	public static int rpcImpLevelAnonymous = RPC_C_IMP_LEVEL_ANONYMOUS();
	
	@Constant
	private static native int RPC_C_IMP_LEVEL_IDENTIFY();
	public static int rpcImpLevelIdentify = RPC_C_IMP_LEVEL_IDENTIFY();
	
	@Constant
	private static native int RPC_C_IMP_LEVEL_IMPERSONATE();
	public static int rpcImpLevelImpersonate = RPC_C_IMP_LEVEL_IMPERSONATE();
	
	@Constant
	private static native int RPC_C_IMP_LEVEL_DELEGATE();
	public static int rpcImpLevelDelegate = RPC_C_IMP_LEVEL_DELEGATE();
}
