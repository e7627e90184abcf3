/*
 * Holds an ordered list of ChannelSets and hands it out as a copy or as one flattened list of
 * channel references. Equality and hash code depend only on that list, so two mappings match only
 * when they hold equal sets in the same order.
 */
package de.lanteno.media.av.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** 
 * An ordered list of {@link ChannelSet}s.
 */
public class AudioMapping {

	public AudioMapping(List<ChannelSet> cc) {
		this.channels = new ArrayList<>(cc);
	}

	/**
	 * The single-set list cannot be changed, and getChannels returns a new ArrayList in either
	 * case.
	 */
	public AudioMapping(ChannelSet cc) {
		this.channels = Collections.singletonList(cc);
	}

	public List<ChannelSet> getChannels() {
		return new ArrayList<>(channels);
	}

	/**
	 * Keeps both set order and order within each set; a mono set [a] followed by a stereo set [b,
	 * c] gives [a, b, c].
	 */
	public List<ChannelRef> getAllSources() {
		return channels.stream().flatMap(c -> c.getChannels().stream()).collect(Collectors.toList());
	}

	private final List<ChannelSet> channels;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channels == null) ? 0 : channels.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AudioMapping other = (AudioMapping) obj;
		if (channels == null) {
			if (other.channels != null)
				return false;
		} else if (!channels.equals(other.channels))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("AudioMapping ");
		b.append(channels);

		return b.toString();
	}
}
