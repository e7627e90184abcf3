/*
 * Wraps a processed image handle and reads its width, height, resource size, resource address and
 * resource type. Each value comes through its own native out-parameter, which is checked with
 * RawException.check and freed in a finally block.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

/**
 * A processed image. This can be queried for its image data and size.
 */
@SuppressWarnings("unused")
public class IBlackmagicRawProcessedImage extends IUnknown {

	IBlackmagicRawProcessedImage(long handle) {
		super(handle);
	}

	/**
	 * Width, height and resource size are uint32 values read into a Java int, so a value above
	 * Integer.MAX_VALUE would come back negative.
	 */
	public int getWidth() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetWidth(handle, out.getPeer()));
			return out.getInt();
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetWidth(long handle, long /*uint32_t **/ width);

	public int getHeight() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetHeight(handle, out.getPeer()));
			return out.getInt();
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetHeight(long handle, long /*uint32_t **/ height);

	public int getResourceSizeBytes() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetResourceSizeBytes(handle, out.getPeer()));
			return out.getInt();
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetResourceSizeBytes(long handle, long /*uint32_t **/ resourceSizeBytes);

	/**
	 * Reads the resource address that the native call writes into a pointer-sized slot. The result
	 * of out.getPointer is taken before the slot is released.
	 */
	public Pointer<?> getResource() {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			RawException.check(GetResource(handle, out.getPeer()));
			return out.getPointer();
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetResource(long handle, long /*void ***/ resource);

	/**
	 * The native int is mapped through ResourceType.fromValue, the same enum PipelineBinding uses
	 * for its buffer types.
	 */
	public ResourceType getResourceType() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetResourceType(handle, out.getPeer()));
			return ResourceType.fromValue(out.getInt());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetResourceType(long handle, long /*BlackmagicRawResourceType **/resourceType);

}
