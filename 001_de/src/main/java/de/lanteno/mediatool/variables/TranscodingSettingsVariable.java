/*
 * Maps the transcodingSettings context value to its preset label through PresetNames. There is no
 * default value, so a missing value throws IllegalStateException.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.mediatool.util.PresetNames;

import java.util.Set;

class TranscodingSettingsVariable extends Variable {

	TranscodingSettingsVariable(String name, String label, String description, Set<VariableContext> contexts, Set<VariableDefinition<? extends Object>> keys) {
		super(name, label, description, contexts, keys);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		return context.getValue(VariableDefinition.transcodingSettings).map(PresetNames::presetLabel).orElseThrow(() -> new IllegalStateException("Transcoding settings must be provided"));
	}

}
