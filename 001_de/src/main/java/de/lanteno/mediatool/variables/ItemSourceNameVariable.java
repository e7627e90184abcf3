/*
 * Returns the stars of the rating held by the DescriptiveMetaData passed to computeValue. The
 * rating must not be null here.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.Set;

class ItemSourceNameVariable extends ComponentVariable {

	ItemSourceNameVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	protected Object computeValue(DescriptiveMetaData md) {
		return md.getRating().getStars();
	}

}
