/*
 * Wraps a DiskArbitration session. A session is created, given appeared, disappeared, peek or
 * description-changed callbacks filtered by a match dictionary, and scheduled on a run loop so
 * those callbacks are delivered there. Scheduling and unscheduling come in no-argument forms for
 * the current or main run loop in default mode. These all delegate to the two-argument forms that
 * DAApprovalSession overrides.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFRunLoop;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;

public class DASession extends CFType {
	public static long getDASessionTypeID() {
		return DiskArbitration.INSTANCE.DASessionGetTypeID();
	}

	public DASession() {
		super();
	}

	public DASession(Pointer p) {
		super(p);
	}

	public static DASession create() {
		return DiskArbitration.INSTANCE.DASessionCreate(CFAllocator.DEFAULT);
	}

	public void registerDiskAppearedCallback(CFDictionary match, DiskArbitration.DADiskAppearedCallback callback,
			Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskAppearedCallback(this, match, callback, context);
	}

	/**
	 * The order argument is fixed at 0.
	 */
	public void registerDiskPeekedCallback(CFDictionary match, DiskArbitration.DADiskPeekCallback callback, Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskPeekCallback(this, match, new NativeLong(0), callback, context);
	}

	/**
	 * watch is passed through unchanged as the set of description keys whose changes should reach
	 * the callback.
	 */
	public void registerDiskDescriptionChangedCallback(CFDictionary match, CFArray watch,
			DiskArbitration.DADiskDescriptionChangedCallback callback, Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskDescriptionChangedCallback(this, match, watch, callback, context);
	}

	/**
	 * Goes through the two-argument overload, so a subclass override of that overload also governs
	 * this call.
	 */
	public void scheduleWithRunLoop() {
		scheduleWithRunLoop(CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}
	
	public void scheduleWithMainRunLoop() {
		scheduleWithRunLoop(CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}

	public void scheduleWithRunLoop(CFRunLoop runLoop, CFString runLoopMode) {
		DiskArbitration.INSTANCE.DASessionScheduleWithRunLoop(this, runLoop, runLoopMode);
	}

	public void registerDiskDisappearedCallback(CFDictionary match,
			DiskArbitration.DADiskDisappearedCallback callback, Pointer context) {
		DiskArbitration.INSTANCE.DARegisterDiskDisappearedCallback(this, match, callback, context);
	}

	/**
	 * Must name the same run loop and mode as the earlier schedule call to take the session off
	 * it.
	 */
	public void unscheduleFromRunLoop() {
		unscheduleFromRunLoop(CFRunLoop.getCurrent(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}
	
	public void unscheduleFromMainRunLoop() {
		unscheduleFromRunLoop(CFRunLoop.getMain(), CFRunLoop.DEFAULT_RUN_MODE.get());
	}

	public void unscheduleFromRunLoop(CFRunLoop runLoop, CFString runLoopMode) {
		DiskArbitration.INSTANCE.DASessionUnscheduleFromRunLoop(this, runLoop, runLoopMode);
	}
}
