/*
 * Produces an extension for generated names from a value set for VariableDefinition.extension in
 * the evaluation context. Because the fallback is passed to orElseGet, the cast of the source item
 * to IoSource happens only when no such value is present. In that case an item that is not an
 * IoSource fails with ClassCastException instead of yielding a value.
 */
package de.lanteno.mediatool.variables;

import java.util.Set;

import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;

class ExtensionVariable
        extends Variable {

    ExtensionVariable(
            final String name,
            final String label,
            final String description,
            final Set<VariableContext> kinds,
            final Set<VariableDefinition<? extends Object>> definitions
    ) {
        super(name, label, description, kinds, definitions);
    }

    @Override
    public Object evaluate(
            final EvaluationContext context
    ) {
        // A configured extension wins; otherwise the source file's own extension is used.
        return context.getValue(VariableDefinition.extension).orElseGet(() -> FileUtils.getExtension(FileUtils.fromContent((IoSource) context.getSource().getItem()).getName()));
    }
}
