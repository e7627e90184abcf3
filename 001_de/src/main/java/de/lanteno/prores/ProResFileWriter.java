package de.lanteno.prores;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nonnull;
import de.lanteno.jni.FunctionPointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;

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
	private static native PRSampleBufferDeallocator kPRSampleBufferDeallocatorFree();

	@NativeConstant
	private static native PRSampleBufferDeallocator kPRSampleBufferDeallocatorAlignedFree();
	/**
	 * Library-provided deallocators, read once at class initialisation, for use as the deallocator
	 * argument when adding sample buffers.
	 */
	public static final PRSampleBufferDeallocator freeDeallocator = kPRSampleBufferDeallocatorFree();
	public static final PRSampleBufferDeallocator alignedFreeDeallocator = kPRSampleBufferDeallocatorAlignedFree();

	// @formatter:off
	// extern PRSampleBufferDeallocator PRSampleBufferDeallocatorCreate(PRSampleBufferDeallocatorCallback callback);
	// @formatter:on
	@NativeExport
	public static native PRSampleBufferDeallocator PRSampleBufferDeallocatorCreate(PRSampleBufferDeallocatorCallback callback);

	// @formatter:off
	// extern PRSampleBufferDeallocator PRSampleBufferDeallocatorSafeFree(PRSampleBufferDeallocator deallocator);
	// @formatter:on
	@NativeExport
	public static native PRSampleBufferDeallocator PRSampleBufferDeallocatorSafeFree(PRSampleBufferDeallocator deallocator);

	// @formatter:off
	// extern int ProResFileWriterCreate(const char *filePath, ProResFileWriterRef *outWriter);
	// @formatter:on
	public static ProResFileWriterRef createWriter(final String filePath) {
		// A zeroed, pointer-sized slot into which ProResFileWriterCreate writes the new writer
		// ref.
		final Pointer outWriter = STDLib.calloc(1, pointerSize).asPointer(ProResFileWriterRef.class);
		final BytePointer fp = BytePointer.ofUtf8(filePath);
		try {
			// If check throws, the finally block still frees both the path string and the slot.
			ProResErrors.check(ProResFileWriterCreate(fp, outWriter));
			// Only the slot is freed. The writer it points to is now the caller's and must be
			// released with release().
			return (ProResFileWriterRef) outWriter.get();
		} finally {
			STDLib.free(outWriter);
			STDLib.free(fp);
		}
	}

	/**
	 * Kept private, so callers go through createWriter and never manage the out slot themselves.
	 */
	private static native int ProResFileWriterCreate(BytePointer filePath, Pointer<ProResFileWriterRef> outWriter);

	// @formatter:off
	//     extern int ProResFileWriterAddTrack(ProResFileWriterRef ref, PRMediaType type, PRPersistentTrackID *outTrackID);
	// @formatter:on
	public static int addTrack(final ProResFileWriterRef ref, @Nonnull ProResTypes.PRMediaType type) {
		// Checked before any native allocation, so a null type cannot leak outTrackID.
		Preconditions.checkNotNull(type);
		// One-element native int that receives the PRPersistentTrackID.
		final IntPointer outTrackID = IntPointer.allocate(1);
		try {
			ProResErrors.check(ProResFileWriterAddTrack(ref, type.value(), outTrackID));
			// This id is the trackID expected by every per-track call below and by the
			// low-water-level callback.
			return outTrackID.getInt();
		} finally {
			STDLib.free(outTrackID);
		}
	}

	private static native int ProResFileWriterAddTrack(ProResFileWriterRef ref, @CType(value = "PRMediaType") int type,
			@CType(value = "PRPersistentTrackID*") IntPointer outTrackID);

	// @formatter:off
	// extern int ProResFileWriterSetMovieTimescale(ProResFileWriterRef ref, PRTimeScale timeScale);
	// @formatter:on
	public static native int ProResFileWriterSetMovieTimescale(ProResFileWriterRef ref, @CType(value = "PRTimeScale") int timeScale);

	// @formatter:off
	// extern int ProResFileWriterSetTrackMediaTimescale(ProResFileWriterRef ref, PRPersistentTrackID trackID, PRTimeScale mediaTimeScale);
	// @formatter:on
	public static native int ProResFileWriterSetTrackMediaTimescale(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "PRTimeScale") int timeScale);

	// @formatter:off
	// extern int ProResFileWriterSetTrackDimensions(ProResFileWriterRef ref, PRPersistentTrackID trackID, PRSize size);
	// @formatter:on
	public static native int ProResFileWriterSetTrackDimensions(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "PRSize") PRSize size);

	// @formatter:off
	// extern int ProResFileWriterSetTrackPreferredChunkSize(ProResFileWriterRef ref, PRPersistentTrackID trackID, int32_t preferredChunkSize);
	// @formatter:on
	public static native int ProResFileWriterSetTrackPreferredChunkSize(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "int32_t") int preferredChunkSize);

	// @formatter:off
	// extern int ProResFileWriterSetTrackReferences(ProResFileWriterRef fileWriter, const PRPersistentTrackID *trackIDs, PRIndex numberOfTracks);
	// @formatter:on
	public static int setTrackReferences(final ProResFileWriterRef ref, @Nonnull int[] trackIDs) {
		// Native view of trackIDs, freed after the call. An empty array passes a count of 0.
		final IntPointer pTrackIDs = IntPointer.of(trackIDs);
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
	private static native int ProResFileWriterSetTrackReferences(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID*") IntPointer trackIDs,
			@CType(value = "PRIndex") long numberOfTracks);

	// @formatter:off
	//     extern int ProResFileWriterCopyQuickTimeMetadataWriter(ProResFileWriterRef ref, ProResMetadataWriterRef *outMetadataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getQuickTimeMetadataWriter(final ProResFileWriterRef ref) {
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

	private static native int ProResFileWriterCopyQuickTimeMetadataWriter(ProResFileWriterRef ref,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outMetadataWriter);

	// @formatter:off
	// extern int ProResFileWriterCopyQuickTimeUserDataWriter(ProResFileWriterRef ref, ProResMetadataWriterRef *outUserDataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getQuickTimeUserDataWriter(final ProResFileWriterRef ref) {
		// Identical to getQuickTimeMetadataWriter but for the user-data writer.
		final Pointer outUserDataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyQuickTimeUserDataWriter(ref, outUserDataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outUserDataWriter.get();
		} finally {
			STDLib.free(outUserDataWriter);
		}
	}

	private static native int ProResFileWriterCopyQuickTimeUserDataWriter(ProResFileWriterRef ref,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outUserDataWriter);

	// @formatter:off
	// extern int ProResFileWriterCopyTrackQuickTimeMetadataWriter(ProResFileWriterRef ref, PRPersistentTrackID trackID, ProResMetadataWriterRef *outMetadataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getTrackQuickTimeMetadataWriter(final ProResFileWriterRef ref, final int trackID) {
		// trackID must be an id returned by addTrack on this same writer.
		final Pointer outMetadataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyTrackQuickTimeMetadataWriter(ref, trackID, outMetadataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outMetadataWriter.get();
		} finally {
			STDLib.free(outMetadataWriter);
		}
	}

	private static native int ProResFileWriterCopyTrackQuickTimeMetadataWriter(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outMetadataWriter);

	// @formatter:off
	// extern int ProResFileWriterCopyTrackQuickTimeUserDataWriter(ProResFileWriterRef ref, PRPersistentTrackID trackID, ProResMetadataWriterRef *outUserDataWriter);
	// @formatter:on
	public static ProResMetadataWriter.ProResMetadataWriterRef getTrackQuickTimeUserDataWriter(final ProResFileWriterRef ref, final int trackID) {
		// Per-track user-data counterpart of getTrackQuickTimeMetadataWriter.
		final Pointer outUserDataWriter = STDLib.calloc(1, pointerSize).asPointer(ProResMetadataWriter.ProResMetadataWriterRef.class);
		try {
			ProResErrors.check(ProResFileWriterCopyTrackQuickTimeUserDataWriter(ref, trackID, outUserDataWriter));
			return (ProResMetadataWriter.ProResMetadataWriterRef) outUserDataWriter.get();
		} finally {
			STDLib.free(outUserDataWriter);
		}
	}

	private static native int ProResFileWriterCopyTrackQuickTimeUserDataWriter(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "ProResMetadataWriterRef*") Pointer<ProResMetadataWriter.ProResMetadataWriterRef> outUserDataWriter);

	// @formatter:off
	//     extern int ProResFileWriterAddSampleBufferToTrack(ProResFileWriterRef ref, PRPersistentTrackID trackID, const void * data, size_t dataSize, PRSampleBufferDeallocator deallocator,
	//                                                       ProResFormatDescriptionRef fmtDesc, int64_t dataOffset, int64_t sampleFlags, const PRSampleTimingInfo * timingArray,
	//                                                       int64_t timingArrayLength, size_t * bytesWrittenOut);
	// @formatter:on
	public static native int ProResFileWriterAddSampleBufferToTrack(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "void*") Pointer<?> data, @CType(value = "size_t") long dataSize, Pointer<PRSampleBufferDeallocator> deallocator,
			ProResFormatDescription.ProResFormatDescriptionRef fmtDesc, @CType(value = "int64_t") long dataOffset, @CType(value = "int64_t") long sampleFlags,
			Pointer<PRSampleTimingInfo> timingArray, @CType(value = "int64_t") long timingArrayLength, @CType(value = "size_t*") LongPointer bytesWrittenOut);

	// @formatter:off
	//extern int ProResFileWriterAddAudioSampleBufferToTrack(ProResFileWriterRef ref, PRPersistentTrackID trackID, const void *audioData, size_t audioDataSize,
	//        PRSampleBufferDeallocator deallocator, ProResFormatDescriptionRef fmtDesc, int64_t sampleCount, PRTime presentationTime);
	// @formatter:on
	public static native int ProResFileWriterAddAudioSampleBufferToTrack(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID,
			@CType(value = "void*") BytePointer audioData, @CType(value = "size_t") long audioDataSize, Pointer<PRSampleBufferDeallocator> deallocator,
			ProResFormatDescription.ProResFormatDescriptionRef fmtDesc, @CType(value = "int64_t") long sampleCount, ProResTime.PRTime presentationTime);

	// @formatter:off
	// extern int ProResFileWriterBeginSession(ProResFileWriterRef ref, PRTime sessionStartTime);
	// @formatter:on
	public static int beginSession(ProResFileWriterRef ref, @Nonnull TimeValue sessionStartTime) {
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

	public static native int ProResFileWriterBeginSession(ProResFileWriterRef ref, ProResTime.PRTime sessionStartTime);

	// @formatter:off
	// extern bool ProResFileWriterIsTrackQueueAboveHighWaterLevel(ProResFileWriterRef ref, PRPersistentTrackID trackID);
	// @formatter:on
	public static native boolean ProResFileWriterIsTrackQueueAboveHighWaterLevel(ProResFileWriterRef ref,
			@CType(value = "PRPersistentTrackID") int trackID);

	// @formatter:off
	// extern int ProResFileWriterMarkEndOfDataForTrack(ProResFileWriterRef ref, PRPersistentTrackID trackID);
	// @formatter:on
	public static native int ProResFileWriterMarkEndOfDataForTrack(ProResFileWriterRef ref, @CType(value = "PRPersistentTrackID") int trackID);

	// @formatter:off
	// extern int ProResFileWriterInvalidate(ProResFileWriterRef ref);
	// @formatter:on
	public static native int ProResFileWriterInvalidate(ProResFileWriterRef ref);

	/**
	 * Returns null for ref = release(ref). Null or zero-peer refs are skipped. An error from
	 * ProResFileWriterInvalidate is passed to ProResErrors.check.
	 */
	public static ProResFileWriterRef release(ProResFileWriterRef ref) {
		if (ref != null && ref.getPeer() != 0) {
			ProResErrors.check(ProResFileWriterInvalidate(ref));
		}
		return null;
	}

	// @formatter:off
	// extern int ProResFileWriterEndSession(ProResFileWriterRef ref, PRTime sessionEndTime);
	// @formatter:on
	public static int endSession(ProResFileWriterRef ref, @Nonnull TimeValue sessionEndTime) {
		// Mirrors beginSession: the temporary PRTime is freed in finally and the result code is
		// returned unchecked.
		final ProResTime.PRTime prteSessionEndTime = ProResTime.PRTime.createFrom(sessionEndTime);
		try {
			return ProResFileWriterEndSession(ref, prteSessionEndTime);
		} finally {
			ProResTime.PRTime.safeFreePRTime(prteSessionEndTime);
		}
	}

	public static native int ProResFileWriterEndSession(ProResFileWriterRef ref, ProResTime.PRTime prteSessionEndTime);

	// @formatter:off
	// extern int ProResFileWriterFinish(ProResFileWriterRef ref);
	// @formatter:on
	public static native int ProResFileWriterFinish(ProResFileWriterRef ref);

	// @formatter:off
	// extern int ProResFileWriterSetWriterFailedCallback(ProResFileWriterRef ref, ProResFileWriterFailedCallback failedCallback);
	// @formatter:on
	@NativeExport
	public static native int ProResFileWriterSetWriterFailedCallback(ProResFileWriterRef ref,
			ProResFileWriterFailedCallback failedCallback);

	// @formatter:off
	// extern int ProResFileWriterSetWriterCompletedCallback(ProResFileWriterRef ref, ProResFileWriterCompletedCallback completedCallback);
	// @formatter:on
	@NativeExport
	public static native int ProResFileWriterSetWriterCompletedCallback(ProResFileWriterRef ref,
			ProResFileWriterCompletedCallback completedCallback);

	// @formatter:off
	// extern int ProResFileWriterSetTrackQueueNowBelowLowWaterLevelCallback(ProResFileWriterRef ref, ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback
	//         trackQueueNowBelowLowWaterLevelCallback);
	// @formatter:on
	@NativeExport
	public static native int ProResFileWriterSetTrackQueueNowBelowLowWaterLevelCallback(ProResFileWriterRef ref,
			ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback trackQueueNowBelowLowWaterLevelCallback);

    /**
     * Opaque struct. No fields are exposed; instances come from the global constants in
     * ProResFileWriter or from PRSampleBufferDeallocatorCreate.
     */
    @Include(value = "ProResFileWriter.h")
    public static class PRSampleBufferDeallocator extends Struct<PRSampleBufferDeallocator> {
        private PRSampleBufferDeallocator(long peer) {
            super(peer);
        }

        @SizeOf
        private static native long SIZEOF();

        /**
         * Native struct size, read once at class initialisation.
         */
        public static final long SIZEOF = SIZEOF();
    }

    // @formatter:off
    //typedef void (*PRFreeMemoryFunction)(const void * baseAddress, void * refCon);
    // @formatter:on
    @FunctionPointer
    public interface PRSampleBufferDeallocatorCallback {
        /**
         * Both C pointers arrive as raw long addresses: the sample data's base address and the refCon
         * value.
         */
        void freeMemory(long baseAddress, long refCon);
    }

    // @formatter:off
    //struct PRSampleTimingInfo
    //{
    //    PRTime duration;
    //    PRTime timeStamp;
    //};
    //typedef struct PRSampleTimingInfo PRSampleTimingInfo ;
    // @formatter:on
    @Include(value = "ProResFileWriter.h")
    public static class PRSampleTimingInfo extends Struct<PRSampleTimingInfo> {
        /**
         * Timing for one sample. An array of these is passed with its length to
         * ProResFileWriterAddSampleBufferToTrack.
         */
        private PRSampleTimingInfo(long peer) {
            super(peer);
        }

        public native ProResTime.PRTime duration();

        public native void duration(ProResTime.PRTime value);

        public native ProResTime.PRTime timeStamp();

        public native void timeStamp(ProResTime.PRTime value);

        @SizeOf
        private static native long SIZEOF();

        /**
         * Native struct size, read once at class initialisation.
         */
        public static final long SIZEOF = SIZEOF();
    }

    /**
     * Function pointer type that defines a completed callback
     */
    // typedef void (*ProResFileWriterCompletedCallback)();
    @FunctionPointer
    public interface ProResFileWriterCompletedCallback {
        /**
         * Takes no arguments, unlike the failed callback, which receives an error code.
         */
        void writerCompleted();
    }

    // @formatter:off
    // typedef void (*ProResFileWriterFailedCallback)(int err);
    // @formatter:on
    @FunctionPointer
    public interface ProResFileWriterFailedCallback {
        /**
         * Called when the writer has failed
         *
         * @param err [in] - An error code
         */
        void writerFailed(int err);
    }

    // @formatter:off
    //typedef struct ProResFileWriter * ProResFileWriterRef ;
    // @formatter:on
    @Include(value = "ProResFileWriter.h")
    public static class ProResFileWriterRef extends TypedPointer<ProResFileWriterRef> {
        /**
         * Instances come only from native code, for example through createWriter. Dispose of them with
         * ProResFileWriter.release.
         */
        private ProResFileWriterRef(long peer) {
            super(peer, ProResFileWriterRef.class);
        }

    }

    /**
     * Function pointer type that defines a "queue now below low water level" callback
     *
     */
    // typedef void (*ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback)(PRPersistentTrackID trackID);
    @FunctionPointer
    public interface ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback {
        /**
         * trackId is the PRPersistentTrackID returned by addTrack. It pairs with
         * ProResFileWriterIsTrackQueueAboveHighWaterLevel.
         */
        void nowBelowLowWaterLevel(int trackId);

    }
}
