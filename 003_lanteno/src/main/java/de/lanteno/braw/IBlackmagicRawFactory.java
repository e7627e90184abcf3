package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

/**
 * Use this interface to create IBlackmagicRaw instances and to enumerate supported
 * pipeline APIs and devices
 */
@SuppressWarnings("unused")
public class IBlackmagicRawFactory extends IUnknown {

	IBlackmagicRawFactory(long handle) {
		super(handle);
	}

	/**
	 * Create a codec object instance
	 *
	 * @return an instance of {@link IBlackmagicRaw}
	 */
	@SuppressWarnings("ConstantConditions")
	public synchronized IBlackmagicRaw createCodec() {
		// Runs under this factory's monitor, like the other create methods, so concurrent calls on
		// one factory run one at a time.
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// The result code goes through RawException.check before the slot is read.
			RawException.check(CreateCodec(handle, out.getPeer()));
			// The codec pointer is read out of the slot before finally frees the slot itself.
			return new IBlackmagicRaw(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateCodec(long handle, long /*IBlackmagicRaw **/out);

	/**
	 * Iterate available pipeline APIs
	 *
	 * @param interop the interop to use
	 * @return {@link IBlackmagicRawPipelineIterator} instance
	 */
	public synchronized IBlackmagicRawPipelineIterator createPipelineIterator(Interop interop) {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// The interop is sent as its fourCC int value.
			RawException.check(CreatePipelineIterator(handle, interop.fourCC, out.getPeer()));
			return new IBlackmagicRawPipelineIterator(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreatePipelineIterator(long handle, int interop /*BlackmagicRawInterop*/,
											  long /*IBlackmagicRawPipelineIterator **/ out);

	/**
	 * Enumerate available devices for a given pipeline API.
	 *
	 * @param pipeline the pipeline API to enumerate (can be CUDA, Metal or OpenCL, etc)
	 * @param interop  the interop to use
	 * @return {@link IBlackmagicRawPipelineDeviceIterator} instance
	 */
	public synchronized IBlackmagicRawPipelineDeviceIterator createPipelineDeviceIterator(Pipeline pipeline, Interop interop) {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// Both pipeline and interop are sent as their fourCC ints. Null for either throws
			// NullPointerException before the native call.
			RawException.check(CreatePipelineDeviceIterator(handle, pipeline.fourCC, interop.fourCC, out.getPeer()));
			return new IBlackmagicRawPipelineDeviceIterator(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreatePipelineDeviceIterator(long handle, int pipeline /*BlackmagicRawPipeline*/,
													int interop /*BlackmagicRawInterop*/, long /*IBlackmagicRawPipelineDeviceIterator **/out);
}
