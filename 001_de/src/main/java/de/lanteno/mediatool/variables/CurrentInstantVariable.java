/*
 * Feeds DayOfMonthVariable the current local date and time from the system clock, read anew on
 * each call.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;

class CurrentInstantVariable extends DayOfMonthVariable {

	CurrentInstantVariable(String name, String label) {
		super(name, label);
	}

	@Override
	public LocalDateTime getDateTime(EvaluationContext context) {
		return LocalDateTime.now();
	}

}
