package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;

/**
 * Use to iterate the available pipelines returned from the factory method
 * {@link de.lanteno.braw.IBlackmagicRawFactory#createPipelineIterator(Interop)}
 *
 * @see IBlackmagicRawFactory
 */
@SuppressWarnings("unused")
public class IBlackmagicRawPipelineIterator extends IUnknown {

	IBlackmagicRawPipelineIterator(long handle) {
		super(handle);
	}

	/**
	 * Iterate to the next pipeline item
	 *
	 * @return the native result code
	 */
	public int next() {
		// The raw result code is returned and not checked.
		return Next(handle);
	}

	private native int Next(long handle);

	/**
	 * @return the {@link Pipeline} of the current pipeline reference
	 */
	public Pipeline getPipeline() {
		final IntPointer out = IntPointer.allocate();
		try {
			// Checked before the int is mapped through Pipeline.fromValue.
			RawException.check(GetPipeline(handle, out.getPeer()));
			return Pipeline.fromValue(out.getInt());
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetPipeline(long handle, long /*BlackmagicRawPipeline **/ pipeline);
}
