/*
 * Supplies DateTimeFormatVariable's resolveTime hook with the item's last-modified time, converted
 * from an instant to a local date-time in the JVM default zone, so hosts can disagree.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedTimeVariable extends DateTimeFormatVariable {
    LastModifiedTimeVariable(
            String name,
            String key) {
        super(name, key);
    }

    @Override
    public LocalDateTime resolveTime(EvaluationContext variableContext) {
        return LocalDateTime.ofInstant(variableContext.getSource().getItem().getLastModified().toInstant(), ZoneId.systemDefault());
    }
}
