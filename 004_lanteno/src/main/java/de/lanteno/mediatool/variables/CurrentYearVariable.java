/*
 * Returns the current local date-time on each call regardless of the holder, so the year reflects
 * evaluation time, not any property of the item.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;

class CurrentYearVariable extends YearVariable {

	CurrentYearVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.now();
	}
}
