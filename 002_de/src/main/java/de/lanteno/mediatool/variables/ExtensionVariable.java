/*
 * Yields the extension option when the context holds one, and otherwise the extension of the
 * media's file name.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.content.IoSource;
import de.lanteno.files.FileUtils;

import java.util.Set;

final class ExtensionVariable extends Variable {

	ExtensionVariable(String key, String title, String description, Set<Context> supportedContexts, Set<VariableDefinition<?>> requiredTransformations) {
		super(key, title, description, supportedContexts, requiredTransformations);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		// The fallback runs only when the option is absent. It casts the media to IoSource, so any
		// other media type fails there.
		return context.getValue(VariableDefinition.EXTENSION).orElseGet(() -> FileUtils.extension(FileUtils.fileOf((IoSource) context.getSource().getMedia()).getName()));
	}
}
