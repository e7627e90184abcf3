/*
 * Gives MonthVariable the source file's last-modified time, converted to a local date-time in the
 * system default zone.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class FileModifiedInstant extends MonthVariable {

	FileModifiedInstant(String name, String label) {
		super(name, label);
	}

	@Override
	public LocalDateTime getDateTime(EvaluationContext context) {
		return LocalDateTime.ofInstant(context.getSource().getItem().getLastModifiedTime().toInstant(), ZoneId.systemDefault());
	}

}
