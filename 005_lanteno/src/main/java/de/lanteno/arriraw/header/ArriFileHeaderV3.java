/*
 * Wraps a native ARRIRAW header struct and hands out typed views of its sections. Each section
 * accessor asks a private static native method for that section's address inside the struct at
 * peer. It wraps that address in a new section object on every call, with no caching, so each view
 * reads native memory directly.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;
import de.lanteno.jni.NativeConstant;

public class ArriFileHeaderV3 extends Struct<ArriFileHeaderV3> {
	
	@NativeConstant
	private static native long SIZEOF();

	/**
	 * Resolved once during class initialization, so the native library must already be loaded when
	 * this class is first used, or the call fails with UnsatisfiedLinkError.
	 */
	public final static long SIZEOF = SIZEOF();

	public final static int ARRI_MAGIC = 0x49525241; // "ARRI"
	public final static int ARRI_HDE_MAGIC = 0x41584443; // "CDXA"

	public ArriFileHeaderV3(final long peer) {
		super(peer);
	}

	public RootInformation rootInfo() {
		return new RootInformation(rootInfo(peer));
	}
	private static native long rootInfo(long peer);

	public ImageDataInformation imageDataInfo() {
		return new ImageDataInformation(imageDataInfo(peer));
	}
	private static native long imageDataInfo(long peer);

	public ImageContentInformation imageContentInfo() {
		return new ImageContentInformation(imageContentInfo(peer));
	}
	private static native long imageContentInfo(long peer);

	public CameraDeviceInformation cameraDeviceInfo() {
		return new CameraDeviceInformation(cameraDeviceInfo(peer));
	}
	private static native long cameraDeviceInfo(long peer);

	public LensDataInformation lensDataInfo() {
		return new LensDataInformation(lensDataInfo(peer));
	}
	private static native long lensDataInfo(long peer);

	public VfxInformation vfxInfo() {
		return new VfxInformation(vfxInfo(peer));
	}
	private static native long vfxInfo(long peer);

	public ClipInformation clipInfo() {
		return new ClipInformation(clipInfo(peer));
	}
	private static native long clipInfo(long peer);
}
