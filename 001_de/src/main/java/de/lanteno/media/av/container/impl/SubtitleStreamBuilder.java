/*
 * Builder for MetaStream instances; build is overridden so callers holding only a
 * BaseStreamBuilder still get a SubtitleStreamImpl.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.streams.MetaStream;
import de.lanteno.media.av.streams.Stream2;

/**
 * Subtitle stream builder.
 */
public class SubtitleStreamBuilder extends BaseStreamBuilder<SubtitleStreamBuilder> {

	public MetaStream buildSubtitleStream() {
		return new SubtitleStreamImpl(this);
	}

	@Override
	public Stream2 build() {
		return buildSubtitleStream();
	}
}
