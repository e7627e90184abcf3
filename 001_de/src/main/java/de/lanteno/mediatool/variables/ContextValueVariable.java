/*
 * Returns the context's customName value, or that definition's default when the context has none.
 * The source item is not read at all.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

class ContextValueVariable extends Variable {

	ContextValueVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		return context.getValue(VariableDefinition.customName).orElseGet(VariableDefinition.customName::getDefaultValue);
	}

}
