/*
 * Describes one pipeline step that belongs to an AVPipeline, carries properties and pulls buffers
 * from its inputs. Its stream filter predicate selects which streams the step acts on.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.Nullable;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.property.Property;
import de.lanteno.property.PropertyContainer;

public interface PipelineStage extends PipelineComponent, PropertyContainer {

	AVPipeline getPipeline();
	
	Property<Predicate<? super MediaStream>> getFilter();
	
	ImmutableList<MediaStream> getInputs();
	
	ImmutableList<MediaStream> getInputsMatching(Predicate<? super MediaStream> omitter);

	MediaStream findInput(Predicate<MediaStream> activeStreams);

	/**
	 * Null when no buffer is left.
	 */
	@Nullable
	Buffer nextBuffer();
	
	void removeInput(MediaStream inStream);
}
