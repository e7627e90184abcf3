/*
 * Approval session that reuses DASession's scheduling API but routes it to the DiskArbitration
 * approval-session functions. It adds registration of mount, unmount and eject approval callbacks.
 * A session is created, scheduled on a run loop and given callbacks; each approval callback
 * returns a DADissenter to object or null to allow.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;

public class DAApprovalSession extends DASession {
	public static long getDAApprovalSessionTypeID() {
		return DiskArbitration.INSTANCE.DAApprovalSessionGetTypeID();
	}

	public static DAApprovalSession create() {
		return DiskArbitration.INSTANCE.DAApprovalSessionCreate(CFAllocator.DEFAULT);
	}
	
	/**
	 * Overridden so the approval-session native call is used; the no-argument forms all end in the
	 * two-argument override below.
	 */
	@Override
	public void scheduleWithRunLoop() {
		scheduleWithRunLoop(CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}
	
	@Override
	public void scheduleWithMainRunLoop() {
		scheduleWithRunLoop(CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}
	
	@Override
	public void scheduleWithRunLoop(CFRunLoop runLoop, CFString runLoopMode) {
		DiskArbitration.INSTANCE.DAApprovalSessionScheduleWithRunLoop(this, runLoop, runLoopMode);
	}

	@Override
	public void unscheduleFromRunLoop() {
		unscheduleFromRunLoop(CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}
	
	@Override
	public void unscheduleFromMainRunLoop() {
		unscheduleFromRunLoop(CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}

	@Override
	public void unscheduleFromRunLoop(CFRunLoop runLoop, CFString runLoopMode) {
		DiskArbitration.INSTANCE.DAApprovalSessionUnscheduleFromRunLoop(this, runLoop, runLoopMode);
	}

	/**
	 * The callback object goes to native code without being stored here, so the caller must keep
	 * it referenced while it is registered; match narrows which disks it is asked about.
	 */
	public void registerDiskMountApprovalCallback(CFDictionary match, DiskArbitration.DADiskMountApprovalCallback callback,
			Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskMountApprovalCallback(this, match, callback, context);
	}

	public void registerDiskUnmountApprovalCallback(CFDictionary match,
			DiskArbitration.DADiskUnmountApprovalCallback callback, Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskUnmountApprovalCallback(this, match, callback, context);
	}

	public void registerDiskEjectApprovalCallback(CFDictionary match, DiskArbitration.DADiskEjectApprovalCallback callback,
			Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskEjectApprovalCallback(this, match, callback, context);
	}
}
