/*
 * Converts the source's last-modified instant into a LocalDateTime using the system default zone,
 * so near midnight the day can differ between zones.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedDayVariable extends DayVariable {

	LastModifiedDayVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
