/*
 * Yields the custom-name option from the evaluation context, falling back to the definition's
 * default value when the context holds none.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

final class CustomNameVariable extends Variable {

	CustomNameVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		// Because orElseGet takes a method reference, the default is fetched only when the option
		// is absent.
		return context.getValue(VariableDefinition.CUSTOM_NAME).orElseGet(VariableDefinition.CUSTOM_NAME::getDefaultValue);
	}
}
