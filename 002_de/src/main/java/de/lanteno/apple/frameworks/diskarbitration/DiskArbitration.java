/*
 * JNA binding for the DiskArbitration framework: INSTANCE maps each declared method by name onto
 * the C function of the same name. The nested Callback interfaces describe the function pointers
 * the framework calls back through. The description keys are exported CFString symbols of the
 * library, and the int constants are option bits for unmount and eject. The session, disk and
 * dissenter wrappers in this package call through INSTANCE rather than loading the library
 * themselves.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

public interface DiskArbitration extends Library {

	/**
	 * Used both to load the library and to look up the exported key symbols, so both refer to the
	 * same framework.
	 */
	public final static String LIB_NAME = "DiskArbitration";

	/**
	 * Keys of the dictionary returned by DADiskCopyDescription, each bound to the exported symbol
	 * named in its second argument within the library named by LIB_NAME.
	 */
	public static final LazyGlobal<CFString> DADiskDescriptionVolumeKindKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionVolumeKindKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionVolumeMountableKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionVolumeMountableKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionVolumeNameKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionVolumeNameKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionVolumeNetworkKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionVolumeNetworkKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionVolumePathKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionVolumePathKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionVolumeUUIDKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionVolumeUUIDKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionMediaEjectableKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionMediaEjectableKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionMediaNameKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionMediaNameKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionMediaRemovableKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionMediaRemovableKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionMediaUUIDKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionMediaUUIDKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionMediaWritableKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionMediaWritableKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionDeviceGUIDKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionDeviceGUIDKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionDeviceInternalKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionDeviceInternalKey", CFString.class);
	public static final LazyGlobal<CFString> DADiskDescriptionDeviceProtocolKey = LazyGlobal.create(LIB_NAME,
			"kDADiskDescriptionDeviceProtocolKey", CFString.class);

	/**
	 * Option bits for DADiskUnmount; they combine with |, so Force plus Whole is 524289.
	 */
	public static final int kDADiskUnmountOptionDefault = 0;
	public static final int kDADiskUnmountOptionForce = 524288;
	public static final int kDADiskUnmountOptionWhole = 1;

	public static final int kDADiskEjectOptionDefault = 0;

	/**
	 * Loaded once when the interface is initialized; if loading throws, every wrapper that touches
	 * INSTANCE fails with it.
	 */
	DiskArbitration INSTANCE = (DiskArbitration) Native.loadLibrary(LIB_NAME, DiskArbitration.class);

	DASession DASessionCreate(CFAllocator allocator);

	void DASessionScheduleWithRunLoop(DASession session, CFRunLoop runLoop, CFString runLoopMode);

	void DASessionUnscheduleFromRunLoop(DASession session, CFRunLoop runLoop, CFString runLoopMode);

	void DARegisterDiskAppearedCallback(DASession session, CFDictionary match, DADiskAppearedCallback callback,
			Pointer context);

	void DARegisterDiskDisappearedCallback(DASession session, CFDictionary match, DADiskDisappearedCallback callback,
			Pointer context);

	void DARegisterDiskEjectApprovalCallback(DAApprovalSession session, CFDictionary match,
			DADiskEjectApprovalCallback callback, Pointer context);

	void DARegisterDiskDescriptionChangedCallback(DASession session, CFDictionary match, CFArray watch,
			DADiskDescriptionChangedCallback callback, Pointer context);

	/**
	 * Returns at once; completion and any dissenter arrive later through callback.
	 */
	void DADiskUnmount(DADisk disk, int options, DADiskUnmountCallback callback, Pointer context);

	void DADiskEject(DADisk disk, int options, DADiskEjectCallback callback, Pointer context);

	String DADiskGetBSDName(DADisk disk);

	CFDictionary DADiskCopyDescription(DADisk disk);

	int DADiskCopyIOMedia(DADisk disk);

	DADisk DADiskCreateFromBSDName(CFAllocator allocator, DASession session, String ttyName);

	long DASessionGetTypeID();

	DAApprovalSession DAApprovalSessionCreate(CFAllocator allocator);

	long DAApprovalSessionGetTypeID();

	void DAApprovalSessionScheduleWithRunLoop(DAApprovalSession session, CFRunLoop runLoop, CFString runLoopMode);

	void DAApprovalSessionUnscheduleFromRunLoop(DAApprovalSession session, CFRunLoop runLoop, CFString runLoopMode);

	void DARegisterDiskMountApprovalCallback(DAApprovalSession session, CFDictionary match,
			DADiskMountApprovalCallback callback, Pointer context);

	void DARegisterDiskUnmountApprovalCallback(DAApprovalSession session, CFDictionary match,
			DADiskUnmountApprovalCallback callback, Pointer context);

	/**
	 * order travels as a native long; DASession always sends 0.
	 */
	void DARegisterDiskPeekCallback(DASession session, CFDictionary match, NativeLong order, DADiskPeekCallback callback,
			Pointer context);

	/**
	 * JNA calls the single invoke method of each Callback interface when the framework calls the
	 * function pointer, passing along the context pointer given at registration.
	 */
	static interface DADiskAppearedCallback extends Callback {
		void invoke(DADisk disk, Pointer context);
	}

	static interface DADiskDescriptionChangedCallback extends Callback {
		void invoke(DADisk disk, CFArray keys, Pointer context);
	}

	static interface DADiskDisappearedCallback extends Callback {
		void invoke(DADisk disk, Pointer context);
	}

	/**
	 * Completion callbacks get a null dissenter when the operation succeeded.
	 */
	static interface DADiskEjectCallback extends Callback {
		void invoke(DADisk disk, DADissenter dissenter, Pointer context);
	}

	/**
	 * Approval callbacks return a dissenter to refuse the operation, or null to let it go ahead.
	 */
	static interface DADiskEjectApprovalCallback extends Callback {
		DADissenter invoke(DADisk disk, Pointer context);
	}

	static interface DADiskMountApprovalCallback extends Callback {
		DADissenter invoke(DADisk disk, Pointer context);
	}

	static interface DADiskPeekCallback extends Callback {
		void invoke(DADisk disk, Pointer context);
	}

	static interface DADiskUnmountApprovalCallback extends Callback {
		DADissenter invoke(DADisk disk, Pointer context);
	}

	static interface DADiskUnmountCallback extends Callback {
		void invoke(DADisk disk, DADissenter dissenter, Pointer context);
	}

	/**
	 * A status of 0 is what DADisk.unmountAndEject treats as success.
	 */
	int DADissenterGetStatus(DADissenter dissenter);

	CFString DADissenterGetStatusString(DADissenter dissenter);

	/**
	 * Builds a dissenter with the given status and note, for an approval callback to return.
	 */
	DADissenter DADissenterCreate(CFAllocator allocator, int status, CFString note);

}
