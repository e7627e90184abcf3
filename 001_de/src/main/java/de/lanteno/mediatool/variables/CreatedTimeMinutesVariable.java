package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * The minute of the file's creation time, read in the system default zone.
 */
class CreatedTimeMinutesVariable extends MinuteVariable {
    CreatedTimeMinutesVariable(
            String name,
            String key) {
        super(name, key);
    }

    @Override
    public LocalDateTime getDateTime(EvaluationContext variableContext) {
        return LocalDateTime.ofInstant(variableContext.getSource().getItem().getCreationTime().toInstant(), ZoneId.systemDefault());
    }
}
