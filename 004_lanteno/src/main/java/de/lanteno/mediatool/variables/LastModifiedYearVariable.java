/*
 * Gives the source's last-modified instant as a LocalDateTime in the system default zone, so
 * around New Year the year can differ between zones.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedYearVariable extends YearVariable {

	LastModifiedYearVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
