/*
 * Gives the source's last-modified instant as a local date-time in the system default zone; for
 * example, 14:00 UTC reads as 15:00 in a UTC+1 zone.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedHoursVariable extends HoursVariable {

	LastModifiedHoursVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
