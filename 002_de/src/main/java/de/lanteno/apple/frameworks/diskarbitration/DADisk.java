/*
 * Wraps a DiskArbitration disk reference, offering lookup by BSD name, description and name
 * queries, and asynchronous unmount and eject. Unmount and eject pass anonymous callbacks that put
 * themselves into a shared static set when constructed and take themselves out when invoked. This
 * keeps each callback alive until native code reports completion.
 */
package de.lanteno.apple.frameworks.diskarbitration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFType;

public class DADisk extends CFType {
	// Callbacks stay referenced here until native code has invoked them.
	private static final Set<Object> PENDING_CALLBACKS = Collections.synchronizedSet(new HashSet<Object>());

	public DADisk() {
		super();
	}

	public DADisk(Pointer p) {
		super(p);
	}

	public static DADisk createFromBSDName(DASession session, String name) {
		return DiskArbitration.INSTANCE.DADiskCreateFromBSDName(CFAllocator.DEFAULT, session, name);
	}

	public CFDictionary copyDiskDescription() {
		return DiskArbitration.INSTANCE.DADiskCopyDescription(this);
	}

	public String getBSDName() {
		return DiskArbitration.INSTANCE.DADiskGetBSDName(this);
	}

	public int copyIOMedia() {
		return DiskArbitration.INSTANCE.DADiskCopyIOMedia(this);
	}

	@Override
	public String toString() {
		// Makes a native name lookup on every call.
		return "DADisk<" + getBSDName() + " " + this.getPointer() + ">";
	}

	/**
	 * Unmounts the disk and ejects it once the unmount went through without a dissenter.
	 */
	public void unmountAndEject() {
		DiskArbitration.INSTANCE.DADiskUnmount(this, DiskArbitration.kDADiskUnmountOptionDefault,
				new DiskArbitration.DADiskUnmountCallback() {
					{
						// The set is synchronized because adding happens here on the caller's
						// thread, while removal happens inside invoke, which native code may run
						// on another thread.
						PENDING_CALLBACKS.add(this);
					}

					@Override
					public void invoke(DADisk disk, DADissenter dissenter, Pointer context) {
						PENDING_CALLBACKS.remove(this);
						// A null dissenter or a status of 0 counts as success, and the eject then
						// runs on the disk passed to the callback; otherwise nothing further
						// happens.
						if (dissenter == null || dissenter.getStatus() == 0) {
							disk.eject();
						}
					}
				}, null);
	}
	
	public void eject() {
		DiskArbitration.INSTANCE.DADiskEject(this, DiskArbitration.kDADiskEjectOptionDefault,
				new DiskArbitration.DADiskEjectCallback() {
					{
						PENDING_CALLBACKS.add(this);
					}

					@Override
					public void invoke(DADisk disk, DADissenter dissenter, Pointer context) {
						PENDING_CALLBACKS.remove(this);
					}
				}, null);
	}
}
