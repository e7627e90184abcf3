/*
 * Java view of a native ARRI file header at a given address, exposing each section as its own
 * wrapper struct. Every accessor asks native code for the address of one section inside the header
 * at peer and wraps it in a new object on each call, so the Java side keeps no state.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

public class ArriFileHeaderV3 extends Struct<ArriFileHeaderV3> {

	/**
	 * Native size of the header, fetched once when the class is initialised.
	 */
	public static final long SIZEOF = SIZEOF();

	public static final int ARRI_MAGIC = 1230131777;
	/**
	 * The RGB converter compares rootInfo().MagicNum() with this value to detect HDE-packed
	 * frames.
	 */
	public static final int ARRI_HDE_MAGIC = 1096303683;

	@NativeOnly
	private static native long SIZEOF();

	public ArriFileHeaderV3(long handle) {
		super(handle);
	}

	public RootInformation rootInfo() {
		return new RootInformation(rootInfo(peer));
	}

	private static native long rootInfo(long address);

	public ImageDataInformation imageDataInfo() {
		return new ImageDataInformation(imageDataInfo(peer));
	}

	private static native long imageDataInfo(long address);

	public ImageContentInformation imageContentInfo() {
		return new ImageContentInformation(imageContentInfo(peer));
	}

	private static native long imageContentInfo(long address);

	public CameraDeviceInformation cameraDeviceInfo() {
		return new CameraDeviceInformation(cameraDeviceInfo(peer));
	}

	private static native long cameraDeviceInfo(long address);

	public LensDataInformation lensDataInfo() {
		return new LensDataInformation(lensDataInfo(peer));
	}

	private static native long lensDataInfo(long address);

	public VfxInformation vfxInfo() {
		return new VfxInformation(vfxInfo(peer));
	}

	private static native long vfxInfo(long address);

	public ClipInformation clipInfo() {
		return new ClipInformation(clipInfo(peer));
	}

	private static native long clipInfo(long address);
}
