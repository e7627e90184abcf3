/*
 * Returns the scene of the DescriptiveMetaData passed to computeValue, unchanged, as this
 * variable's value, with no formatting.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.Set;

class ItemTypeVariable extends ComponentVariable {

	ItemTypeVariable(String name, String label, String description, Set<VariableContext> contexts) {
		super(name, label, description, contexts);
	}

	@Override
	protected Object computeValue(DescriptiveMetaData md) {
		return md.getScene();
	}

}
