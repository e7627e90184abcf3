package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

/**
 * Use to iterate the pipeline devices returned from
 * {@link IBlackmagicRawFactory#createPipelineDeviceIterator(Pipeline, Interop)}
 *
 * @see IBlackmagicRawFactory
 */
@SuppressWarnings("unused")
public class IBlackmagicRawPipelineDeviceIterator extends IUnknown {

	IBlackmagicRawPipelineDeviceIterator(long handle) {
		super(handle);
	}

	/**
	 * Iterate to the next pipeline device item
	 *
	 * @return the native result code
	 */
	public int next() {
		// The raw result code is returned and not checked.
		return Next(handle);
	}

	private native int Next(long handle);

	/**
	 * @return the {@link Pipeline} of the current pipeline device reference
	 */
	public Pipeline getPipeline() {
		final IntPointer out = IntPointer.allocate();
		try {
			RawException.check(GetPipeline(handle, out.getPeer()));
			// The native enum int is mapped through Pipeline.fromValue.
			return Pipeline.fromValue(out.getInt());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetPipeline(long handle, long /*BlackmagicRawPipeline **/ pipeline);

	/**
	 * Creates the {@link IBlackmagicRawPipelineDevice} for the found device
	 *
	 * @return an instance of {@link IBlackmagicRawPipelineDevice}
	 */
	@SuppressWarnings("ConstantConditions")
	public IBlackmagicRawPipelineDevice createDevice() {
		// Pointer-sized zeroed slot that native fills with the device pointer.
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			RawException.check(CreateDevice(handle, out.getPeer()));
			// The device pointer is wrapped before finally releases the slot.
			return new IBlackmagicRawPipelineDevice(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateDevice(long handle, long /*IBlackmagicRawPipelineDevice **/ out);
}
