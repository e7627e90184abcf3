/*
 * Wraps a second native manual-decoder handle with the same out-parameter pattern as flow 1: fill
 * a frame state buffer per frame, then create decode and process jobs over buffers the caller
 * supplies. Each size query writes into a freshly allocated native int, which is checked, read and
 * released in a finally block. Each job factory receives the new job's address in a pointer-sized
 * slot and wraps it in an IBlackmagicRawJob. Beyond flow 1, it adds a working-size query and a
 * process job that takes seven pointer arguments, three of which may be null.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import jakarta.annotation.Nullable;

/**
 * Manual decoder flow 2: a frame state buffer is populated, then decoded and processed
 * by separate jobs.
 */
@SuppressWarnings("unused")
public class IBlackmagicRawManualDecoderFlow2 extends IUnknown implements JobSubmitter {

	IBlackmagicRawManualDecoderFlow2(long handle) {
		super(handle);
	}

	/**
	 * Returns the value that GetFrameStateSizeBytes writes, which is a byte size and not a frame
	 * count.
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
						   ComObject userData, Pointer<?> frameStateBufferData, int frameStateBufferSizeBytes) {
		// Unlike the other members, this returns the native result code unchecked. Null attributes
		// or user data are sent as handle 0, while the frame and the state buffer must not be
		// null.
		return PopulateFrameStateBuffer(handle, frame.handle, clipProcessingAttrs != null ? clipProcessingAttrs.handle : 0,
				userData != null ? userData.handle : 0, frameStateBufferData.getPeer(), frameStateBufferSizeBytes);
	}

	private native int PopulateFrameStateBuffer(long handle, long /*IBlackmagicRawFrame **/ frame,
												long /*IBlackmagicRawClipProcessingAttributes **/ clipProcessingAttrs,
												long /*IUnknown **/ userData, long /*uint32_t **/ frameStateBuffer, int frameStateBufferSizeBytes);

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
	 * Asks the native side for a working size tied to the buffer at bufferData's address.
	 * bufferData must not be null, and a failing code is checked before the int is read.
	 */
	public int getWorkingSizeBytes(Pointer<?> bufferData) {
		final IntPointer size = IntPointer.allocate();
		try {
			RawException.check(GetWorkingSizeBytes(handle, bufferData.getPeer(), size.getPeer()));
			return size.getInt();
		} finally {
			STDLib.release(size);
		}
	}

	private native int GetWorkingSizeBytes(long handle, long /*uint32_t **/ processJob, long /*uint32_t **/ sizeBytes);

	/**
	 * Reads the size that GetProcessedSizeBytes writes for the buffer at bufferData's address.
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
	public IBlackmagicRawJob createJob(Pointer<?> input, Pointer<?> workBuffer, Pointer<?> resultSize) {
		// The slot is released in finally whether the check passes or not. resultSize is read
		// unconditionally and fills the native bufferSizeBytes position.
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			RawException.check(CreateJobDecode(handle, input.getPeer(), workBuffer.getPeer(), resultSize.getPeer(), out.getPeer()));
			return new IBlackmagicRawJob(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateJobDecode(long handle, long /*uint32_t **/ frameStateBufferData, long /*uint32_t **/ decodeBufferData,
									   long /*uint32_t **/ bufferSizeBytes, long /*IBlackmagicRawJob **/ decodeJob);

	/**
	 * Creates a process job; {@code input}, {@code state} and
	 * {@code recommendedResultBufferSizeAfterPostProcess} may be null
	 */
	public IBlackmagicRawJob createJobProcess(Pointer<?> input, Pointer<?> state, Pointer<?> workBuffer,
											  Pointer<?> resultBuffer, Pointer<?> recommendedResultBufferSize,
											  Pointer<?> recommendedWorkingBufferSize, @Nullable Pointer<?> recommendedResultBufferSizeAfterPostProcess) {
		final PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
		try {
			// Each nullable argument maps to address 0. For example, input=null and state=buf give
			// 0 and then buf's peer as the first two native arguments. workBuffer, resultBuffer
			// and both recommended-size pointers are always read, so a null in any of them throws
			// NullPointerException inside the try, and the finally block still frees the slot.
			RawException.check(CreateJobProcess(handle, input != null ? input.getPeer() : 0,
					state != null ? state.getPeer() : 0, workBuffer.getPeer(), resultBuffer.getPeer(),
					recommendedResultBufferSize.getPeer(), recommendedWorkingBufferSize.getPeer(), recommendedResultBufferSizeAfterPostProcess != null ? recommendedResultBufferSizeAfterPostProcess.getPeer() : 0,
					out.getPeer()));
			// The job address written by the native call is wrapped as a new IBlackmagicRawJob
			// handle.
			return new IBlackmagicRawJob(out.getPointer().getPeer());
		} finally {
			STDLib.release(out);
		}
	}

	private native int CreateJobProcess(long handle, long /*uint32_t**/ state, long /* uint32_t** */ decodeBufferData,
										long /*uint32_t **/ decodeBufferSizeBytes, long /*uint32_t**/ processBufferData,
										long /*uint32_t**/ processBufferSizeBytes, long /*uint32_t**/ highSpeedDecodeBufferData,
										long /*uint32_t**/ highSpeedDecodeBufferSizeBytes, long /*IBlackmagicRawJob **/ processJob);
}
