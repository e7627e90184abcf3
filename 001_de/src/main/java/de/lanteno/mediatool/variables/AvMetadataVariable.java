/*
 * Base for variables computed from a file's audio or video metadata. evaluate adapts the source
 * item to a MediaContainer and passes the source and that container to the subclass's
 * evaluateAvMetadata.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.MetaDataMissingException;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.SourceItem;

import java.util.Set;

public abstract class AvMetadataVariable extends Variable {

	public AvMetadataVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	public AvMetadataVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}
	
	@Override
	public Object evaluate(EvaluationContext context) {
		try {
			MediaContainer container = context.getSource().getItem().adaptTo(MediaContainer.class);
			// Without a container there is no value, so null is returned before the subclass is
			// called.
			if (container == null) {
				return null;
			}
			return evaluateAvMetadata(context.getSource(), container );
		}
		catch (MetaDataMissingException e) {
			return null;
		}
	}

	protected abstract Object evaluateAvMetadata(SourceItem si, MediaContainer container);
}
