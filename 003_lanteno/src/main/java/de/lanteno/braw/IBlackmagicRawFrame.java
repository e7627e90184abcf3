package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

/**
 * A single frame which can be decoded and processed by a job
 */
@SuppressWarnings("unused")
public class IBlackmagicRawFrame extends IUnknown {

	IBlackmagicRawFrame(long handle) {
		super(handle);
	}

	/**
	 * @return the frame index
	 */
	public long getFrameIndex() {
		// The native index is uint64_t but is read into a Java long, so indices of 2^63 or more
		// would come back negative.
		final LongPointer out = LongPointer.allocate();
		try {
			RawException.check(GetFrameIndex(handle, out.getPeer()));
			return out.readValue();
		} finally {
			STDLib.release(out);
		}
	}

	private native int GetFrameIndex(long handle, long /*uint64_t **/ frameIndex);

	/**
	 * Set the resource format of the decoded frame
	 *
	 * @param format the resource format
	 * @return the native result code
	 */
	public int setResourceFormat(ResourceFormat format) {
		// The result code is returned to the caller instead of being checked here.
		return SetResourceFormat(handle, format.fourCC);
	}

	private native int SetResourceFormat(long handle, int format /*BlackmagicRawResourceFormat*/);

	/**
	 * Set the resolution scale
	 *
	 * @param scale the resolution scale
	 * @return the native result code
	 */
	public int setResolutionScale(ResolutionScale scale) {
		// As with setResourceFormat, the caller gets the raw result code.
		return SetResolutionScale(handle, scale.fourCC);
	}

	private native int SetResolutionScale(long handle, int scale /*BlackmagicRawResolutionScale*/);

	/**
	 * Create a job to decode and process this frame when submitted
	 *
	 * @param clipProcessingAttrs optional clip processing attributes, may be null
	 * @param userData            optional user data, may be null
	 * @return {@link IBlackmagicRawJob} instance
	 */
	public IBlackmagicRawJob createJobDecodeAndProcessFrame(IBlackmagicRawClipProcessingAttributes clipProcessingAttrs, ComObject userData) {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// Null attributes or user data are sent as a 0 handle.
			RawException.check(CreateJobDecodeAndProcessFrame(handle, clipProcessingAttrs != null ? clipProcessingAttrs.handle : 0,
					userData != null ? userData.handle : 0, out.getPeer()));
			return new IBlackmagicRawJob(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateJobDecodeAndProcessFrame(long handle, long /*IBlackmagicRawClipProcessingAttributes **/ clipProcessingAttrs,
													  long /*IUnknown **/ userData, long /*IBlackmagicRawJob **/ outJob);

}
