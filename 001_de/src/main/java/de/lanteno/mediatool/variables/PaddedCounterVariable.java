/*
 * Formats the evaluation index plus the indexStart offset as an integer, zero-padded to
 * indexDigits digits, without grouping separators. Each key falls back to its default.
 */
package de.lanteno.mediatool.variables;

import java.text.NumberFormat;
import java.util.Set;

class PaddedCounterVariable extends Variable {

	PaddedCounterVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		Integer digits = context.getValue(VariableDefinition.indexDigits).orElseGet(VariableDefinition.indexDigits::getDefaultValue);
		Integer start = context.getValue(VariableDefinition.indexStart).orElseGet(VariableDefinition.indexStart::getDefaultValue);
		NumberFormat f = NumberFormat.getIntegerInstance();
		f.setMinimumIntegerDigits(digits);
		f.setGroupingUsed(false);
		// With 3 digits and a start of 1, index 4 gives "005". Longer numbers keep all their
		// digits, so 1234 stays "1234".
		return f.format(context.getIndex() + start);
	}
}
