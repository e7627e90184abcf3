/*
 * Evaluates to FileUtils.removeExtension applied to the name File.getName returns, so any parent
 * directories are dropped before that call and only the last path component is processed.
 */
package de.lanteno.mediatool.variables;

import java.io.File;
import java.util.Set;

import de.lanteno.file.FileUtils;

class BasenameVariable
        extends FileVariable {

    BasenameVariable(
            final String name,
            final String label,
            final String description,
            final Set<VariableContext> kinds
    ) {
        super(name, label, description, kinds);
    }

    @Override
    protected Object computeValue(
            final File file,
            final EvaluationContext variableContext
    ) {
        return FileUtils.removeExtension(file.getName());
    }

}
