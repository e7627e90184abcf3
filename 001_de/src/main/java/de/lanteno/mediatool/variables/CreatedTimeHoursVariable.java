package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * The hour of the file's creation time, read in the system default zone.
 */
class CreatedTimeHoursVariable extends HourVariable {
    CreatedTimeHoursVariable(
            String name,
            String key) {
        super(name, key);
    }

    @Override
    public LocalDateTime getDateTime(EvaluationContext variableContext) {
        return LocalDateTime.ofInstant(variableContext.getSource().getItem().getCreationTime().toInstant(), ZoneId.systemDefault());
    }
}
