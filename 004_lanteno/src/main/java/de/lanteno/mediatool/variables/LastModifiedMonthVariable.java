/*
 * Returns the source's last-modified time as a LocalDateTime in the system default zone, so on the
 * last evening of a month the month can differ by zone.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedMonthVariable extends MonthVariable {

	LastModifiedMonthVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
