/*
 * Returns LocalDateTime.now() on every call and ignores the holder, so each item gets the month at
 * the moment it is evaluated.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;

class CurrentMonthVariable extends MonthVariable {

	CurrentMonthVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.now();
	}
}
