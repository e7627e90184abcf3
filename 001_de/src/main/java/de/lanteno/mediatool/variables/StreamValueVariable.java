/*
 * Returns the stream codec of the audio stream that StreamVariable passes in, with no formatting.
 * The source item is ignored.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.components.SourceItem;

import java.util.Set;

class StreamValueVariable extends StreamVariable {

	StreamValueVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	protected Object evaluateStream(SourceItem si, AudioStream s) {
		return s.getStreamCodec();
	}

}
