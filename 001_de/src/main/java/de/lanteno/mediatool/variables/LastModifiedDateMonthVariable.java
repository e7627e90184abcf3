/*
 * Supplies MonthVariable with the source item's last-modified time, converted from an instant to a
 * local date-time in the JVM default zone, so hosts in different zones can disagree.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedDateMonthVariable extends MonthVariable {
    LastModifiedDateMonthVariable(
            String name,
            String key) {
        super(name, key);
    }

    @Override
    public LocalDateTime getDateTime(EvaluationContext variableContext) {
        return LocalDateTime.ofInstant(variableContext.getSource().getItem().getLastModified().toInstant(), ZoneId.systemDefault());
    }
}
