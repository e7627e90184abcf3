/*
 * Gives DateTimeFormatVariable the source item's creation time, turned from an instant into a
 * local date-time in the JVM's default zone, so the result depends on the host.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class CreatedTimeVariable extends DateTimeFormatVariable {
    CreatedTimeVariable(
            String name,
            String key) {
        super(name, key);
    }

    @Override
    public LocalDateTime resolveTime(EvaluationContext variableContext) {
        return LocalDateTime.ofInstant(variableContext.getSource().getItem().getCreationTime().toInstant(), ZoneId.systemDefault());
    }
}
