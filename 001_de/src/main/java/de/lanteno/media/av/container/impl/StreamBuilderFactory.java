/*
 * Picks the builder that matches a stream's interface and seeds it from that stream, so callers
 * can copy and edit any supported stream without knowing its type.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MetaStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.TextStream;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Stream builder factory.
 */
public class StreamBuilderFactory {

	public static BaseStreamBuilder<?> createBuilder(Stream2 stream) {
		// The tests run in this order and the first match wins, so a stream implementing several
		// of these interfaces gets the earliest matching builder.
		if (stream instanceof VideoStream) {
			VideoStream videoStream = (VideoStream) stream;
			VideoStreamBuilder videoBuilder = new VideoStreamBuilder();
			videoBuilder.fromVideoStream(videoStream);
			return videoBuilder;
		}
		if (stream instanceof AudioStream) {
			AudioStream audioStream = (AudioStream) stream;
			AudioStreamBuilder audioBuilder = new AudioStreamBuilder();
			audioBuilder.fromAudioStream(audioStream);
			return audioBuilder;
		}
		if (stream instanceof MetaStream) {
			MetaStream metaDataStream = (MetaStream) stream;
			SubtitleStreamBuilder subtitleBuilder = new SubtitleStreamBuilder();
			subtitleBuilder.fromStream(metaDataStream);
			return subtitleBuilder;
		}
		if (stream instanceof TextStream) {
			TextStream dataStream = (TextStream) stream;
			DataStreamBuilder dataBuilder = new DataStreamBuilder();
			dataBuilder.fromStream(dataStream);
			return dataBuilder;
		}
		// Reached for any other Stream2 and for null, since instanceof is false for null.
		throw new IllegalArgumentException("No builder type found for " + stream);
	}
}
