/*
 * Formats the moment of evaluation: resolveTime reads the system clock's local date and time on
 * every call.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;

class CurrentDateTimeVariable extends DateTimeFormatVariable {

	CurrentDateTimeVariable(String name, String resourceKey) {
		super(name, resourceKey);
	}

	@Override
	public LocalDateTime resolveTime(EvaluationContext context) {
		return LocalDateTime.now();
	}

}
