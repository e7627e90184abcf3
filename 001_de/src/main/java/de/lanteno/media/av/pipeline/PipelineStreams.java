/*
 * Defines what a pipeline element exposes about its streams: the owning pipeline, a filter
 * attribute, listing, predicate filtering, single-stream lookup, removal and buffer retrieval, on
 * top of reset and attribute support.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeSet2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.streams.Stream2;

public interface PipelineStreams extends Resettable, AttributeSet2 {
	AVPipelineImpl getPipeline();

	Attribute2<Predicate<? super Stream2>> getFilters();

	ImmutableList<Stream2> getStreams();

	ImmutableList<Stream2> filterStreams(Predicate<? super Stream2> filter);

	Stream2 findStream(Predicate<Stream2> streamFilter);

	@MethodMarker
	MediaBuffer getBuffer();

	void removeStream(Stream2 stream);
}
