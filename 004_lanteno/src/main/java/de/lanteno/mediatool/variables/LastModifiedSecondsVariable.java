/*
 * Converts the last-modified instant of the holder's stream source into a local date-time through
 * the system default zone, so the result depends on the machine's zone setting.
 */
package de.lanteno.mediatool.variables;

import java.time.LocalDateTime;
import java.time.ZoneId;

class LastModifiedSecondsVariable extends SecondsVariable {

	LastModifiedSecondsVariable(String key, String title) {
		super(key, title);
	}

	@Override
	public LocalDateTime getDateTime(VideoStreamHolder holder) {
		return LocalDateTime.ofInstant(holder.getStream().getSource().getLastModified().toInstant(), ZoneId.systemDefault());
	}
}
