/*
 * Wraps a native manual-decoder handle. A caller fills a frame state buffer for a frame, then
 * builds separate decode and process jobs from buffers the caller supplies. Each size query
 * allocates a native int, passes its address to the native method, runs the returned code through
 * RawException.check, reads the int and releases it in a finally block. Job creation works the
 * same way with a pointer-sized slot that receives the new job's address, which is wrapped in an
 * IBlackmagicRawJob. Only submitFrame returns its native result code without checking it.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import jakarta.annotation.Nullable;

/**
 * Manual decoder flow 1: a frame state buffer is populated, then decoded and processed
 * by separate jobs.
 */
@SuppressWarnings("unused")
public class IBlackmagicRawManualDecoderFlow1 extends IUnknown implements JobSubmitter {

	IBlackmagicRawManualDecoderFlow1(long handle) {
		super(handle);
	}

	/**
	 * Returns the value that native GetFrameStateSizeBytes writes into the int, which is a byte
	 * size and not a count of frames.
	 */
	@Override
	public int getFrameCount() {
		final IntPointer size = IntPointer.allocate();
		try {
			RawException.check(GetFrameStateSizeBytes(handle, size.getPeer()));
			return size.getInt();
		} finally {
			STDLib.release(size);
		}
	}

	private native int GetFrameStateSizeBytes(long handle, long /*uint32_t **/ sizeBytes);

	@Override
	public int submitFrame(IBlackmagicRawFrame frame, IBlackmagicRawClipProcessingAttributes clipProcessingAttrs,
						   ComObject userData, Pointer<?> frameStateBufferData, /* uint32_t */ int frameStateBufferSizeBytes) {
		// Null attributes or user data are sent as handle 0. frameStateBufferData must not be
		// null, because its peer is always read. The result code is returned as is, so the caller
		// must check it.
		return PopulateFrameStateBuffer(handle, frame.handle, clipProcessingAttrs != null ? clipProcessingAttrs.handle : 0,
				userData != null ? userData.handle : 0, frameStateBufferData.getPeer(), frameStateBufferSizeBytes);
	}

	private native int PopulateFrameStateBuffer(long handle, long /*IBlackmagicRawFrame **/ frame,
												long /*IBlackmagicRawClipProcessingAttributes **/ clipProcessingAttrs,
												long /*IUnknown **/ userData, long /*uint32_t **/ frameStateBuffer, /* uint32_t */ int frameStateBufferSizeBytes);

	/**
	 * Passes the buffer's address and returns the size that GetDecodedSizeBytes writes for it. A
	 * failing code is checked before the int is read.
	 */
	@Override
	public int flushJob(Pointer<?> bufferData) {
		final IntPointer size = IntPointer.allocate();
		try {
			RawException.check(GetDecodedSizeBytes(handle, bufferData.getPeer(), size.getPeer()));
			return size.getInt();
		} finally {
			STDLib.release(size);
		}
	}

	private native int GetDecodedSizeBytes(long handle, long /*uint32_t **/ decodeJobs, long /*uint32_t **/ sizeBytes);

	/**
	 * Same pattern as flushJob, but the size comes from GetProcessedSizeBytes for the buffer at
	 * bufferData's address.
	 */
	@Override
	public int removeJob(Pointer<?> bufferData) {
		final IntPointer size = IntPointer.allocate();
		try {
			RawException.check(GetProcessedSizeBytes(handle, bufferData.getPeer(), size.getPeer()));
			return size.getInt();
		} finally {
			STDLib.release(size);
		}
	}

	private native int GetProcessedSizeBytes(long handle, long /*uint32_t **/ import_job, long /*uint32_t **/ sizeBytes);

	/**
	 * Creates a decode job
	 */
	@Override
	public IBlackmagicRawJob createJob(Pointer<?> input, Pointer<?> workBuffer, Pointer<?> options) {
		// The slot lives only for this call. The finally block releases it even when the check
		// fails or the wrapper constructor throws.
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// The peer of every pointer argument is read, so none may be null. options is passed
			// in the native bufferSizeBytes position.
			RawException.check(CreateJobDecode(handle, input.getPeer(), workBuffer.getPeer(), options.getPeer(), out.getPeer()));
			return new IBlackmagicRawJob(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateJobDecode(long handle, long /*uint32_t **/ frameStateBufferData, long /*uint32_t **/ decodeBufferData,
									   long /*uint32_t **/ bufferSizeBytes, long /*IBlackmagicRawJob **/ decodeJob);

	/**
	 * Creates a process job; {@code resultSize} may be null
	 */
	public IBlackmagicRawJob createJobProcess(Pointer<?> input, Pointer<?> workBuffer,
											  Pointer<?> resultBuffer, @Nullable Pointer<?> resultSize) {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// A null resultSize is sent as address 0. input, workBuffer and resultBuffer must not
			// be null; a null there throws inside the try, and the slot is still released.
			RawException.check(CreateJobProcess(handle, input.getPeer(), workBuffer.getPeer(), resultBuffer.getPeer(),
					resultSize != null ? resultSize.getPeer() : 0, out.getPeer()));
			return new IBlackmagicRawJob(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateJobProcess(long handle, long /*uint32_t **/ decodeBufferData,
										long /*uint32_t **/ decodeBufferSizeBytes, long /*uint32_t **/ processBufferData,
										long /*uint32_t **/ processBufferSizeBytes, long /*IBlackmagicRawJob **/ processJob);
}
