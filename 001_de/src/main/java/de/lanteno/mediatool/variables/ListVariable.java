/*
 * Turns the item list of the descriptive metadata into one string. computeValue hands over the raw
 * list, and adjust sorts it with Comparators.descendingOrder on the item names, maps each item to
 * its value and joins the results.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.base.Comparators;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaItemId;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ListVariable extends ComponentVariable {

	ListVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	protected Object computeValue(DescriptiveMetaData md) {
		return md.getItems();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object adjust(Object rawValue, EvaluationContext context) {
		// The tags separator falls back to its default value. An empty list gives an empty string,
		// and rawValue must be a List of MediaItemId for the cast to hold.
		String separator = context.getValue(VariableDefinition.tagsSeparator).orElse(VariableDefinition.tagsSeparator.getDefaultValue());
		return ((List<MediaItemId>)rawValue).stream().sorted((a, b) -> Comparators.descendingOrder().compare(a::getName, b::getName)).map(MediaItemId::getValue).collect(Collectors.joining(separator));
	}
}
