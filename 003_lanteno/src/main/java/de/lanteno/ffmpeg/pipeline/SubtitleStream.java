/*
 * Builds a subtitle Track from the shared stream fields alone.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.pipeline.demux.StreamIndex;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.SubtitleStreamBuilder;

/**
 * Builds a subtitle track from an FFmpeg stream. All shared fields come from populateBuilder.
 */
public class SubtitleStream extends MediaStreamReader {

	SubtitleStream(InputSource2 source, AVFormatContext formatContext, AVStream stream,
			StreamIndex streamIndex) {
		super(source, formatContext, stream, streamIndex);
	}

	/**
	 * Each call creates a new builder and returns a separate Track.
	 */
	@Override
	public Track buildStream() {
		SubtitleStreamBuilder streamBuilder = new SubtitleStreamBuilder();
		populateBuilder(streamBuilder);
		Track track = streamBuilder.build();

		return track;
	}
	
	

}
