package de.lanteno.prores.codec;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.prores.PRSize;
import de.lanteno.prores.ProResEncoder;
import de.lanteno.prores.ProResFileWriter;
import de.lanteno.prores.ProResFormatDescription;
import de.lanteno.prores.ProResErrors;
import de.lanteno.prores.ProResTime;
import de.lanteno.prores.ProResTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes raw frames of one video track to the native file writer. Each frame stays retained until
 * the native deallocator callback releases it.
 */
class VideoTrackWriter extends TrackWriter {

	private ProResFileWriter.PRSampleBufferDeallocator deallocator;

	// also accessed from the native deallocator callback
	private Map<Long, MediaBuffer> samplesByPeer = new ConcurrentHashMap<>();

	private volatile boolean endOfStream;

	VideoTrackWriter(ProResFileWriter.ProResFileWriterRef writerRef,
			int trackIndex,
			VideoStream track,
			StreamConfig pipeline) {
		super(writerRef, trackIndex, track, pipeline);

		int width = track.getWidth();
		int height = track.getHeight();

		// The track timescale comes from the pipeline time base, defaulting to the track's time base.
		// writeSample rescales every timestamp with the same lookup, so the two must stay in step.
		TimeBase timeBase = pipeline.getTimeBase().valueOrDefault(track.getTimeBase());
		ProResErrors.check(ProResFileWriter.ProResFileWriterSetTrackMediaTimescale(writerRef, trackIndex, timeBase.getIntDenominator()));

		// The size struct is only needed for the call below, so it is freed in finally even if
		// setting the dimensions throws.
		PRSize prSize = STDLib.allocate(PRSize.class).get();
		try {
			prSize.width(width);
			prSize.height(height);
			ProResFileWriter.ProResFileWriterSetTrackDimensions(writerRef, trackIndex, prSize);
		} finally {
			STDLib.freeStruct(prSize);
		}

		ProResTypes.PRVideoCodecType prVideoCodecType = ProResTypes.PRVideoCodecType.fromFourCC(track.getFourCC());
		// Only FourCCs that map to a known codec fourCC are accepted; any other FourCC fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(prVideoCodecType != null);

		int frameSize = ProResEncoder.getCompressedFrameSize(
				prVideoCodecType.value(),
				false,
				width,
				height
		);

		int prefSizePAL1OrLess = 2 * 1024 * 1024;
		int prefSizeHDOrLarger = 4 * 1024 * 1024;

		// Frames at or below the PAL D1 pixel count prefer 2 MiB chunks, larger frames 4 MiB.
		int prefChunkSize = (width * height) <= Resolution.PAL_D1.getArea()
				? prefSizePAL1OrLess
				: prefSizeHDOrLarger;

		int multiFramePrefChunkSize = track.getFrameRate().intValue() * frameSize;

		// The result is rounded down to whole frames: with a 4194304 preference and 1000000-byte
		// frames, the integer division gives 4 frames, so 4000000 bytes.
		if (multiFramePrefChunkSize > prefChunkSize) {
			// compute the largest multiple of frame size that is
			// smaller than prefChunkSize
			multiFramePrefChunkSize = (int) Math.floor(prefChunkSize / frameSize * frameSize);
		}

		ProResFileWriter.ProResFileWriterSetTrackPreferredChunkSize(writerRef, trackIndex, multiFramePrefChunkSize);

		// The callback gets the buffer peer the sample was registered under. Removing that entry
		// releases the retained frame.
		deallocator = ProResFileWriter.PRSampleBufferDeallocatorCreate((peer1, deallocatorRefCon) ->
				samplesByPeer.remove(peer1).release());
	}

	@Override
	void writeSample(MediaBuffer rawFrame) {

		// An end-of-stream buffer carries no sample. It only closes the track and makes isDone
		// return true.
		if (FlowControl.isEos(rawFrame)) {
			ProResFileWriter.ProResFileWriterMarkEndOfDataForTrack(writerRef, trackIndex);
			endOfStream = true;
			return;
		}

		// Only the first buffer of the frame is written, and its limit is the sample size.
		long frameSize = rawFrame.getBuffer(0).limit();

		ProResFormatDescription.ProResVideoFormatDescriptionRef desc =
				ProResFormatDescription.createVideoFormatDescription((VideoStream) track, pipeline);

		BytePointer bufferPtr = BytePointer.fromByteBuffer(rawFrame.getBuffer(0));

		ProResFileWriter.PRSampleTimingInfo timingInfo =
				STDLib.allocate(ProResFileWriter.PRSampleTimingInfo.class).get();

		ProResTime.PRTime prPresentationTime = ProResTime.PRTime.createFrom(rawFrame.getPts()
				.convertTo(pipeline.getTimeBase().valueOrDefault(track.getTimeBase())));

		ProResTime.PRTime prDuration = ProResTime.PRTime.createFrom(rawFrame.getDuration()
				.convertTo(pipeline.getTimeBase().valueOrDefault(track.getTimeBase())));

		timingInfo.timeStamp(prPresentationTime);
		timingInfo.duration(prDuration);

		LongPointer sizePtr = LongPointer.allocateValues(frameSize);

		// we need to keep the buffer alive until the native layer has encoded it. therefore
		// we deallocate the buffer based on the native layer triggering the deallocator call
		samplesByPeer.put(bufferPtr.getPeer(), rawFrame.retain());
		try {

			// One sample, with one timing entry and one size entry.
			ProResErrors.check(ProResFileWriter.ProResFileWriterAddSampleBufferToTrack(
					writerRef,
					trackIndex,
					bufferPtr,
					rawFrame.getBuffer(0).limit(),
					deallocator.ptr,
					desc,
					1,
					1,
					timingInfo.ptr,
					1,
					sizePtr
			));

		} finally {
			// The description and timing structs are freed after every call, whether or not it
			// succeeded. The frame buffer is not freed here; it waits for the deallocator.
			ProResTypes.release(desc);
			STDLib.free(sizePtr);
			ProResTime.PRTime.safeFreePRTime(prPresentationTime);
			ProResTime.PRTime.safeFreePRTime(prDuration);
			STDLib.freeStruct(timingInfo);
		}
	}

	@Override
	boolean isDone() {
		return endOfStream;
	}

	@Override
	public void dispose() {
		deallocator = ProResFileWriter.PRSampleBufferDeallocatorSafeFree(deallocator);
	}
}
