/*
 * Base for the export session's per-track writers. It holds the writer handle, the native track
 * index, the source stream and its stream config. Subclasses supply writeSample and isDone, while
 * isAboveHighWater asks the native writer whether this track's queue is over its high-water level,
 * which the session uses to hold back.
 */
package de.lanteno.prores.codec;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.prores.ProResFileWriter;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterRef;

abstract class TrackWriter implements Disposable
{
	final ProResFileWriterRef writerRef;
	final int trackIndex;
	/**
	 * The source stream also serves as the key of the session's queue map, so it must be the same
	 * Stream2 object that was registered there.
	 */
	final Stream2 track;
	final StreamConfig pipeline;

	TrackWriter(ProResFileWriterRef writerRef, int trackId, Stream2 track, StreamConfig pipeline)
	{
		this.writerRef = writerRef;
		this.trackIndex = trackId;
		this.track = track;
		this.pipeline = pipeline;
	}

	abstract void writeSample(MediaBuffer buffer);
	abstract boolean isDone();

	final boolean isAboveHighWater()
	{
		return ProResFileWriter.ProResFileWriterIsTrackQueueAboveHighWaterLevel(writerRef, trackIndex);
	}
}
