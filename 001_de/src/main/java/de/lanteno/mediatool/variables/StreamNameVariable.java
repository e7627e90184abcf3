/*
 * Returns the codec of the video stream passed to computeValue as it is. The source item is not
 * used.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.SourceItem;

import java.util.Set;

class StreamNameVariable extends VideoTrackVariable {

	StreamNameVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	protected Object computeValue(SourceItem sourceItem, VideoStream s) {
		return s.getCodec();
	}

}
