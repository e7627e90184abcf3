/*
 * Feeds audio buffers from a media pipeline into one track of a native ProRes file writer.
 * writeSample retains each buffer that is not end-of-stream, stores it in pendingBuffers keyed by
 * its native address, and passes it to the native writer together with a deallocator callback.
 * That callback finds the buffer by the same address, removes it and releases it. An end-of-stream
 * buffer marks the track's end of data, after which isDone returns true. dispose releases the
 * audio format description and the deallocator.
 */
package de.lanteno.prores.codec;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.prores.ProResFileWriter;
import de.lanteno.prores.ProResFileWriter.PRSampleBufferDeallocator;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterRef;
import de.lanteno.prores.ProResFormatDescription;
import de.lanteno.prores.ProResFormatDescription.ProResAudioFormatDescriptionRef;
import de.lanteno.prores.ProResTime.PRTime;
import de.lanteno.prores.ProResTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AudioWriter extends TrackWriter {

	private ProResAudioFormatDescriptionRef formatDescription;
	private PRSampleBufferDeallocator deallocator;
	// buffers handed to the native writer, kept until it releases them
	private Map<Long, MediaBuffer> pendingBuffers = new ConcurrentHashMap<>();
	private volatile boolean endOfData;

	AudioWriter(ProResFileWriterRef writer, int trackIndex, AudioStream stream, StreamConfig config) {
		super(writer, trackIndex, stream, config);
		this.formatDescription = ProResFormatDescription.createAudioFormatDescription(stream);
		// The baseAddress the callback receives is used as the map key, so it has to equal the
		// buffer.getPeer() value stored in writeSample.
		this.deallocator = ProResFileWriter.PRSampleBufferDeallocatorCreate((baseAddress, mediaBuffer) -> {
			pendingBuffers.remove(baseAddress).release();
		});
	}

	@Override
	void writeSample(MediaBuffer mediaBuffer) {
		if (FlowControl.isEos(mediaBuffer)) {
			ProResFileWriter.ProResFileWriterMarkEndOfDataForTrack(writerRef, trackIndex);
			endOfData = true;
			return;
		}

		ChunkIndex chunk = mediaBuffer.getMetadata(ChunkIndex.class);
		BytePointer buffer = BytePointer.fromByteBuffer(mediaBuffer.getBuffer(0));
		long bufferSize = mediaBuffer.getBuffer(0).limit();
		// The timestamp is converted to the pipeline's time base, or to the track's time base when
		// the pipeline has none.
		PRTime pts = PRTime.createFrom(mediaBuffer.getPts().convertTo(pipeline.getTimeBase().valueOrDefault(track.getTimeBase())));
		// The buffer is stored before the native call, so the deallocator finds it even if it
		// fires during that call.
		pendingBuffers.put(buffer.getPeer(), mediaBuffer.retain());
		try {
			ProResFileWriter.ProResFileWriterAddAudioSampleBufferToTrack(writerRef, trackIndex, buffer, bufferSize, deallocator.ptr, formatDescription, chunk.getNumSamples(), pts);
		} finally {
			// The native time struct is freed whether or not the add call throws.
			STDLib.freeStruct(pts);
		}
	}

	@Override
	boolean isDone() {
		return endOfData;
	}

	@Override
	public void dispose() {
		ProResTypes.release(formatDescription);
		formatDescription = null;
		deallocator = ProResFileWriter.PRSampleBufferDeallocatorSafeFree(deallocator);
	}

}
