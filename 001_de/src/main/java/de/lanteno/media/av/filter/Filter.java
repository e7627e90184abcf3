package de.lanteno.media.av.filter;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;

/**
 * One processing step of a pipeline stream. configure is asked once per incoming stream how the
 * filter handles it; process then gets each buffer of that stream.
 */
public interface Filter {

	StageResult configure(Stream2 stream);

	MediaBuffer process(MediaBuffer buffer);

	void reset();

	void dispose();
}
