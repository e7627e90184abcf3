/*
 * Selects the AudioTracks whose mapping reads from the stream of one buffer; AudioMapper uses it
 * to decide which tracks receive each upstream buffer.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;

class TrackStreamPredicate implements Predicate<AudioTrack> {

	final MediaBuffer buffer;
	final AudioMapper mapper;

	TrackStreamPredicate(AudioMapper mapper, MediaBuffer buffer) {
		this.mapper = mapper;
		this.buffer = buffer;
	}

	@Override
	public boolean apply(AudioTrack input) {
		return matchesBuffer(input);
	}

	public boolean matchesBuffer(AudioTrack input) {
		return input.containsStream(buffer.getMetadata(Stream2.class));
	}
}
