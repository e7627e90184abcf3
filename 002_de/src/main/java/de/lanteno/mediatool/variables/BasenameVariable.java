package de.lanteno.mediatool.variables;

import de.lanteno.content.IoSource;
import de.lanteno.files.FileUtils;

import java.util.Set;

final class BasenameVariable extends Variable {

	BasenameVariable(String key, String title, String description, Set<Context> supportedContexts) {
		super(key, title, description, supportedContexts);
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		// The media must be a IoSource or the cast fails; the result is the file name without
		// its extension.
		return FileUtils.stripExtension(FileUtils.fileOf((IoSource) context.getSource().getMedia()).getName());
	}
}
