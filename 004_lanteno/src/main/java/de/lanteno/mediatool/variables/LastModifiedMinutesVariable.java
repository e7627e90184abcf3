/*
 * Converts the source's last-modified instant to a LocalDateTime in the system default zone;
 * half-hour offsets shift the minutes too, so 10:15 UTC becomes 15:45 at UTC+5:30.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedMinutesVariable extends MinutesVariable {

	LastModifiedMinutesVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
