/*
 * Returns the separator value from the context, or its default, wrapped in a Holder instead of as
 * a plain string. Nothing about the source is read.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.base.Holder;

import java.util.Set;

class StringWrapperVariable extends Variable {

	StringWrapperVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		return new Holder<>(context.getValue(VariableDefinition.separator).orElseGet(VariableDefinition.separator::getDefaultValue));
	}

}
