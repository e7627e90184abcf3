/*
 * Hands MonthVariable the current date-time, read from the system clock in the default zone anew
 * on every call.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;

class CurrentDateMonthVariable extends MonthVariable {
    CurrentDateMonthVariable(
            String name,
            String key) {
        super(name, key);
    }

    @Override
    public LocalDateTime getDateTime(EvaluationContext variableContext) {
        return LocalDateTime.now();
    }
}
