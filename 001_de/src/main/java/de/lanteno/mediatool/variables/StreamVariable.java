/*
 * Narrows AvMetadataVariable to the container's main audio stream. evaluateAvMetadata looks that
 * stream up and passes the source and the stream to the subclass's evaluateStream.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.SourceItem;

import java.util.Set;

public abstract class StreamVariable extends AvMetadataVariable {

	public StreamVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	public StreamVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}
	
	@Override
	public Object evaluateAvMetadata(SourceItem si, MediaContainer c) {
		AudioStream s = c.getMainAudioStream();
		// A container without a main audio stream yields null, so evaluateStream is never called
		// with a null stream.
		if (s==null) {
			return null;
		}
		return evaluateStream(si, s);
	}

	protected abstract Object evaluateStream(SourceItem si, AudioStream s);

}
