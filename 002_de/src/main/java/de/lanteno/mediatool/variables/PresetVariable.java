/*
 * Turns the transcoding-settings option into a file-name form through PresetNames.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.support.PresetNames;

import java.util.Set;

final class PresetVariable extends Variable {

	PresetVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		// There is no default here: if the context lacks settings, evaluation throws
		// IllegalStateException.
		return context.getValue(VariableDefinition.TRANSCODING_SETTINGS)
				.map(PresetNames::toFileName)
				.orElseThrow(() -> new IllegalStateException("Transcoding settings must be provided"));
	}
}
