package de.lanteno.prores;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.ManualBinding;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nonnull;

/**
 * Bindings for ProResFileWriter.h. The wrappers turn C out-parameters into return values and free
 * their temporary native memory in finally blocks.
 */
@Include(value = "ProResFileWriter.h")
public class ProResFileWriter extends ProResLibrary {
	// @formatter:off
	// extern const PRSampleBufferDeallocator kPRSampleBufferDeallocatorFree; 
	// extern const PRSampleBufferDeallocator kPRSampleBufferDeallocatorAlignedFree;
	// @formatter:on
	@NativeConstant
	private static native ProResFileWriter$PRSampleBufferDeallocator kPRSampleBufferDeallocatorFree();

	@NativeConstant
	private static native ProResFileWriter$PRSampleBufferDeallocator kPRSampleBufferDeallocatorAlignedFree();
	/**
	 * Library-provided deallocators, read once at class initialisation, for use as the deallocator
	 * argument when adding sample buffers.
	 */
	public static final ProResFileWriter$PRSampleBufferDeallocator freeDeallocator = kPRSampleBufferDeallocatorFree();
	public static final ProResFileWriter$PRSampleBufferDeallocator alignedFreeDeallocator = kPRSampleBufferDeallocatorAlignedFree();

	// @formatter:off
	// extern PRSampleBufferDeallocator PRSampleBufferDeallocatorCreate(PRSampleBufferDeallocatorCallback callback);
	// @formatter:on
	@ManualBinding
	public static native ProResFileWriter$PRSampleBufferDeallocator PRSampleBufferDeallocatorCreate(ProResFileWriter$PRSampleBufferDeallocatorCallback callback);

	// @formatter:off
	// extern PRSampleBufferDeallocator PRSampleBufferDeallocatorSafeFree(PRSampleBufferDeallocator deallocator);
	// @formatter:on
	@ManualBinding
	public static native ProResFileWriter$PRSampleBufferDeallocator PRSampleBufferDeallocatorSafeFree(ProResFileWriter$PRSampleBufferDeallocator deallocator);

	// @formatter:off
	// extern int ProResFileWriterCreate(const char *filePath, ProResFileWriterRef *outWriter);
	// @formatter:on
	public static ProResFileWriter$ProResFileWriterRef createWriter(final String filePath) {
		// A zeroed, pointer-sized slot into which ProResFileWriterCreate writes the new writer
		// ref.
		final Pointer outWriter = STDLib.calloc(1, pointerSize).asPointer(ProResFileWriter$ProResFileWriterRef.class);
		final BytePointer fp = BytePointer.pointerToCString(filePath);
		try {
			// If check throws, the finally block still frees both the path string and the slot.
			ProResErrors.check(ProResFileWriterCreate(fp, outWriter));
			// Only the slot is freed. The writer it points to is now the caller's and must be
			// released with release().
			return (ProResFileWriter$ProResFileWriterRef) outWriter.get();
		} finally {
			STDLib.free(outWriter);
			STDLib.free(fp);
		}
	}

	/**
	 * Kept private, so callers go through createWriter and never manage the out slot themselves.
	 */
	private static native int ProResFileWriterCreate(BytePointer filePath, Pointer<ProResFileWriter$ProResFileWriterRef> outWriter);

	// @formatter:off
	//     extern int ProResFileWriterAddTrack(ProResFileWriterRef ref, PRMediaType type, PRPersistentTrackID *outTrackID);
	// @formatter:on
	public static int addTrack(final ProResFileWriter$ProResFileWriterRef ref, @Nonnull ProResTypes$PRMediaType type) {
		// Checked before any native allocation, so a null type cannot leak outTrackID.
		Preconditions.checkNotNull(type);
		// One-element native int that receives the PRPersistentTrackID.
		final IntPointer outTrackID = IntPointer.allocateArray(1);
		try {
			ProResErrors.check(ProResFileWriterAddTrack(ref, type.value(), outTrackID));
			// This id is the trackID expected by every per-track call below and by the
			// low-water-level callback.
			return outTrackID.getInt();
		} finally {
			STDLib.free(outTrackID);
		}
	}

	private static native int ProResFileWriterAddTrack(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRMediaType") int type,
			@CType(value = "PRPersistentTrackID*") IntPointer outTrackID);

	// @formatter:off
	// extern int ProResFileWriterSetMovieTimescale(ProResFileWriterRef ref, PRTimeScale timeScale);
	// @formatter:on
	public static native int ProResFileWriterSetMovieTimescale(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRTimeScale") int timeScale);

	// @formatter:off
	// extern int ProResFileWriterSetTrackMediaTimescale(ProResFileWriterRef ref, PRPersistentTrackID trackID, PRTimeScale mediaTimeScale);
	// @formatter:on
	public static native int ProResFileWriterSetTrackMediaTimescale(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "PRTimeScale") int timeScale);

	// @formatter:off
	// extern int ProResFileWriterSetTrackDimensions(ProResFileWriterRef ref, PRPersistentTrackID trackID, PRSize size);
	// @formatter:on
	public static native int ProResFileWriterSetTrackDimensions(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "PRSize") PRSize size);

	// @formatter:off
	// extern int ProResFileWriterSetTrackPreferredChunkSize(ProResFileWriterRef ref, PRPersistentTrackID trackID, int32_t preferredChunkSize);
	// @formatter:on
	public static native int ProResFileWriterSetTrackPreferredChunkSize(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "int32_t") int preferredChunkSize);

	// @formatter:off
	// extern int ProResFileWriterSetTrackReferences(ProResFileWriterRef fileWriter, const PRPersistentTrackID *trackIDs, PRIndex numberOfTracks);
	// @formatter:on
	public static int setTrackReferences(final ProResFileWriter$ProResFileWriterRef ref, @Nonnull int[] trackIDs) {
		// Native view of trackIDs, freed after the call. An empty array passes a count of 0.
		final IntPointer pTrackIDs = IntPointer.pointerTo(trackIDs);
		try {
			// The error code is returned unchecked, unlike addTrack, so the caller must test it.
			return ProResFileWriterSetTrackReferences(ref, pTrackIDs, trackIDs.length);
		} finally {
			STDLib.free(pTrackIDs);
		}
	}

	/**
	 * The track count is a PRIndex, passed as long.
	 */
	private static native int ProResFileWriterSetTrackReferences(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID*") IntPointer trackIDs,
			@CType(value = "PRIndex") long numberOfTracks);

	// @formatter:off
	//     extern int ProResFileWriterCopyQuickTimeMetadataWriter(ProResFileWriterRef ref, ProResMetadataWriterRef *outMetadataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getQuickTimeMetadataWriter(final ProResFileWriter$ProResFileWriterRef ref) {
		// Same out-slot pattern as createWriter. The returned metadata writer ref outlives the
		// freed slot.
		final Pointer outMetadataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyQuickTimeMetadataWriter(ref, outMetadataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outMetadataWriter.get();
		} finally {
			STDLib.free(outMetadataWriter);
		}
	}

	private static native int ProResFileWriterCopyQuickTimeMetadataWriter(ProResFileWriter$ProResFileWriterRef ref,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outMetadataWriter);

	// @formatter:off
	// extern int ProResFileWriterCopyQuickTimeUserDataWriter(ProResFileWriterRef ref, ProResMetadataWriterRef *outUserDataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getQuickTimeUserDataWriter(final ProResFileWriter$ProResFileWriterRef ref) {
		// Identical to getQuickTimeMetadataWriter but for the user-data writer.
		final Pointer outUserDataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyQuickTimeUserDataWriter(ref, outUserDataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outUserDataWriter.get();
		} finally {
			STDLib.free(outUserDataWriter);
		}
	}

	private static native int ProResFileWriterCopyQuickTimeUserDataWriter(ProResFileWriter$ProResFileWriterRef ref,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outUserDataWriter);

	// @formatter:off
	// extern int ProResFileWriterCopyTrackQuickTimeMetadataWriter(ProResFileWriterRef ref, PRPersistentTrackID trackID, ProResMetadataWriterRef *outMetadataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getTrackQuickTimeMetadataWriter(final ProResFileWriter$ProResFileWriterRef ref, final int trackID) {
		// trackID must be an id returned by addTrack on this same writer.
		final Pointer outMetadataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyTrackQuickTimeMetadataWriter(ref, trackID, outMetadataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outMetadataWriter.get();
		} finally {
			STDLib.free(outMetadataWriter);
		}
	}

	private static native int ProResFileWriterCopyTrackQuickTimeMetadataWriter(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outMetadataWriter);

	// @formatter:off
	// extern int ProResFileWriterCopyTrackQuickTimeUserDataWriter(ProResFileWriterRef ref, PRPersistentTrackID trackID, ProResMetadataWriterRef *outUserDataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getTrackQuickTimeUserDataWriter(final ProResFileWriter$ProResFileWriterRef ref, final int trackID) {
		// Per-track user-data counterpart of getTrackQuickTimeMetadataWriter.
		final Pointer outUserDataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyTrackQuickTimeUserDataWriter(ref, trackID, outUserDataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outUserDataWriter.get();
		} finally {
			STDLib.free(outUserDataWriter);
		}
	}

	private static native int ProResFileWriterCopyTrackQuickTimeUserDataWriter(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outUserDataWriter);

	// @formatter:off
	//     extern int ProResFileWriterAddSampleBufferToTrack(ProResFileWriterRef ref, PRPersistentTrackID trackID, const void * data, size_t dataSize, PRSampleBufferDeallocator deallocator,
	//                                                       ProResFormatDescriptionRef fmtDesc, int64_t dataOffset, int64_t sampleFlags, const PRSampleTimingInfo * timingArray,
	//                                                       int64_t timingArrayLength, size_t * bytesWrittenOut);
	// @formatter:on
	public static native int ProResFileWriterAddSampleBufferToTrack(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "void*") Pointer<?> data, @CType(value = "size_t") long dataSize, Pointer<ProResFileWriter$PRSampleBufferDeallocator> deallocator,
			ProResFormatDescription$ProResFormatDescriptionRef fmtDesc, @CType(value = "int64_t") long dataOffset, @CType(value = "int64_t") long sampleFlags,
			Pointer<ProResFileWriter$PRSampleTimingInfo> timingArray, @CType(value = "int64_t") long timingArrayLength, @CType(value = "size_t*") LongPointer bytesWrittenOut);

	// @formatter:off
	//extern int ProResFileWriterAddAudioSampleBufferToTrack(ProResFileWriterRef ref, PRPersistentTrackID trackID, const void *audioData, size_t audioDataSize,
	//        PRSampleBufferDeallocator deallocator, ProResFormatDescriptionRef fmtDesc, int64_t sampleCount, PRTime presentationTime);
	// @formatter:on
	public static native int ProResFileWriterAddAudioSampleBufferToTrack(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "void*") BytePointer audioData, @CType(value = "size_t") long audioDataSize, Pointer<ProResFileWriter$PRSampleBufferDeallocator> deallocator,
			ProResFormatDescription$ProResFormatDescriptionRef fmtDesc, @CType(value = "int64_t") long sampleCount, ProResTime.PRTime presentationTime);

	// @formatter:off
	// extern int ProResFileWriterBeginSession(ProResFileWriterRef ref, PRTime sessionStartTime);
	// @formatter:on
	public static int beginSession(ProResFileWriter$ProResFileWriterRef ref, @Nonnull TimeValue sessionStartTime) {
		// The TimeValue is converted to a native PRTime for the call, and that PRTime is freed
		// even if the native call throws.
		final ProResTime.PRTime prteSessionStartTime = ProResTime.PRTime.createFrom(sessionStartTime);
		try {
			// The error code is returned unchecked to the caller.
			return ProResFileWriterBeginSession(ref, prteSessionStartTime);
		} finally {
			ProResTime.PRTime.safeFreePRTime(prteSessionStartTime);
		}
	}

	public static native int ProResFileWriterBeginSession(ProResFileWriter$ProResFileWriterRef ref, ProResTime.PRTime sessionStartTime);

	// @formatter:off
	// extern bool ProResFileWriterIsTrackQueueAboveHighWaterLevel(ProResFileWriterRef ref, PRPersistentTrackID trackID);
	// @formatter:on
	public static native boolean ProResFileWriterIsTrackQueueAboveHighWaterLevel(ProResFileWriter$ProResFileWriterRef ref,
			@CType(value = "PRPersistentTrackID") int trackID);

	// @formatter:off
	// extern int ProResFileWriterMarkEndOfDataForTrack(ProResFileWriterRef ref, PRPersistentTrackID trackID);
	// @formatter:on
	public static native int ProResFileWriterMarkEndOfDataForTrack(ProResFileWriter$ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID);

	// @formatter:off
	// extern int ProResFileWriterInvalidate(ProResFileWriterRef ref);
	// @formatter:on
	public static native int ProResFileWriterInvalidate(ProResFileWriter$ProResFileWriterRef ref);

	/**
	 * Returns null for ref = release(ref). Null or zero-peer refs are skipped. An error from
	 * ProResFileWriterInvalidate is passed to ProResErrors.check.
	 */
	public static ProResFileWriter$ProResFileWriterRef release(ProResFileWriter$ProResFileWriterRef ref) {
		if (ref != null && ref.getPeer() != 0) {
			ProResErrors.check(ProResFileWriterInvalidate(ref));
		}
		return null;
	}

	// @formatter:off
	// extern int ProResFileWriterEndSession(ProResFileWriterRef ref, PRTime sessionEndTime);
	// @formatter:on
	public static int endSession(ProResFileWriter$ProResFileWriterRef ref, @Nonnull TimeValue sessionEndTime) {
		// Mirrors beginSession: the temporary PRTime is freed in finally and the result code is
		// returned unchecked.
		final ProResTime.PRTime prteSessionEndTime = ProResTime.PRTime.createFrom(sessionEndTime);
		try {
			return ProResFileWriterEndSession(ref, prteSessionEndTime);
		} finally {
			ProResTime.PRTime.safeFreePRTime(prteSessionEndTime);
		}
	}

	public static native int ProResFileWriterEndSession(ProResFileWriter$ProResFileWriterRef ref, ProResTime.PRTime prteSessionEndTime);

	// @formatter:off
	// extern int ProResFileWriterFinish(ProResFileWriterRef ref);
	// @formatter:on
	public static native int ProResFileWriterFinish(ProResFileWriter$ProResFileWriterRef ref);

	// @formatter:off
	// extern int ProResFileWriterSetWriterFailedCallback(ProResFileWriterRef ref, ProResFileWriterFailedCallback failedCallback);
	// @formatter:on
	@ManualBinding
	public static native int ProResFileWriterSetWriterFailedCallback(ProResFileWriter$ProResFileWriterRef ref,
			ProResFileWriter$ProResFileWriterFailedCallback failedCallback);

	// @formatter:off
	// extern int ProResFileWriterSetWriterCompletedCallback(ProResFileWriterRef ref, ProResFileWriterCompletedCallback completedCallback);
	// @formatter:on
	@ManualBinding
	public static native int ProResFileWriterSetWriterCompletedCallback(ProResFileWriter$ProResFileWriterRef ref,
			ProResFileWriter$ProResFileWriterCompletedCallback completedCallback);

	// @formatter:off
	// extern int ProResFileWriterSetTrackQueueNowBelowLowWaterLevelCallback(ProResFileWriterRef ref, ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback
	//         trackQueueNowBelowLowWaterLevelCallback);
	// @formatter:on
	@ManualBinding
	public static native int ProResFileWriterSetTrackQueueNowBelowLowWaterLevelCallback(ProResFileWriter$ProResFileWriterRef ref,
			ProResFileWriter$ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback trackQueueNowBelowLowWaterLevelCallback);
}
