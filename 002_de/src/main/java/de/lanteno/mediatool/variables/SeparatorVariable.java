/*
 * Yields the separator option, or its default, inside a Boxed wrapper. Callers therefore receive
 * the wrapper object rather than the bare value.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.base.Boxed;

import java.util.Set;

final class SeparatorVariable extends Variable {

	SeparatorVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		return new Boxed<>(context.getValue(VariableDefinition.SEPARATOR).orElseGet(VariableDefinition.SEPARATOR::getDefaultValue));
	}
}
