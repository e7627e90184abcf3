/*
 * Identity function that widens AudioStream to Stream2, so Lists.transform can turn a track's
 * input list into the Stream2 list mergeStreams takes.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Function;

import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

class StreamUpcaster implements Function<AudioStream, Stream2> {

	final AudioMapper mapper;

	StreamUpcaster(AudioMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public Stream2 apply(AudioStream from) {
		return toStream(from);
	}

	public Stream2 toStream(AudioStream from) {
		return from;
	}

}
